/*
 * Turns a dimension string such as "48dp" into pixels. A regex splits the number from its unit, a
 * static table maps each unit suffix to a TypedValue unit constant, and TypedValue.applyDimension
 * scales the number by the given metrics.
 */
package com.bradalio.touchbar;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DimensionConverter {
    /**
     * Matches an unsigned number with an optional fraction, then a unit made only of letters, with
     * whitespace allowed around both. Group 1 is the number and group 3 the unit, so "-4dp" and
     * ".5dp" do not match.
     */
    private static final Pattern DIMENSION = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)\\s*([a-zA-Z]+)\\s*$");
    private static final Map<String, Integer> UNITS = new HashMap<>();

    static {
        UNITS.put("px", TypedValue.COMPLEX_UNIT_PX);
        UNITS.put("dp", TypedValue.COMPLEX_UNIT_DIP);
        UNITS.put("dip", TypedValue.COMPLEX_UNIT_DIP);
        UNITS.put("sp", TypedValue.COMPLEX_UNIT_SP);
        UNITS.put("pt", TypedValue.COMPLEX_UNIT_PT);
        UNITS.put("in", TypedValue.COMPLEX_UNIT_IN);
        UNITS.put("mm", TypedValue.COMPLEX_UNIT_MM);
    }

    /**
     * Turns a dimension with its unit, such as "48dp", into pixels for the given metrics. A string
     * without a known unit throws NumberFormatException.
     */
    public static float stringToDimension(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        // The unit is lowercased before the lookup, so "48DP" also works. A string the regex
        // rejects and an unknown unit such as "parsecs" both leave unit null.
        Integer unit = matcher.matches() ? UNITS.get(matcher.group(3).toLowerCase()) : null;
        if (unit == null) {
            throw new NumberFormatException("Not a dimension: " + dimension);
        }
        // Example: with density 2.5, "48dp" gives 48 × 2.5 = 120 pixels.
        return TypedValue.applyDimension(unit, Float.parseFloat(matcher.group(1)), metrics);
    }
}
