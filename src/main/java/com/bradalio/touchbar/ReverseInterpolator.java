/*
 * Mirrors animation progress, so input 0 gives 1, 0.5 gives 0.5 and 1 gives 0.
 */
package com.bradalio.touchbar;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return Math.abs(input - 1);
    }
}
