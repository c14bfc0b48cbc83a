/*
 * Tests the ways into the bar from outside its service: the home-screen shortcut, the widget, the
 * boot broadcast and the dimension parser. Each test sets Robolectric state through the Device
 * helpers. It then checks the service and activity intents that the shadow application recorded.
 */
package com.bradalio.touchbar;

import static com.bradalio.touchbar.Device.app;
import static com.bradalio.touchbar.Device.prefs;
import static com.bradalio.touchbar.Device.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.bradalio.touchbar.service.TouchBarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    @Test
    public void shortcutTogglesTheBarOnlyWithThePermissionsGrantedAndAlwaysCloses() {
        // With the permissions denied, the shortcut must start nothing, yet it still finishes.
        Device.grantSpecialPermissions(false);
        ShortcutHomeScreen denied = Robolectric.buildActivity(ShortcutHomeScreen.class).setup().get();
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(denied.isFinishing());

        Device.grantSpecialPermissions(true);
        // With the permissions granted, the shortcut starts TouchBarService while the bar is
        // reported as not running. Once the bar is reported as running, it stops the service and
        // starts none.
        Device.barRunning(false);
        ShortcutHomeScreen start = Robolectric.buildActivity(ShortcutHomeScreen.class).setup().get();
        assertEquals(TouchBarService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(start.isFinishing());

        Device.barRunning(true);
        ShortcutHomeScreen stop = Robolectric.buildActivity(ShortcutHomeScreen.class).setup().get();
        assertEquals(TouchBarService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(stop.isFinishing());
    }

    @Test
    public void everyPlacedWidgetOpensTheShortcutToggle() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // createWidgets places two widget instances. Clicking each one's image must open
        // ShortcutHomeScreen, and idling lets the click's pending intent be delivered.
        for (int id : widgets.createWidgets(TouchBarWidget.class, R.layout.touch_bar_widget, 2)) {
            widgets.getViewFor(id).findViewById(R.id.image_widget).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(ShortcutHomeScreen.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void bootStartsTheBarOnlyWhenStartAfterBootIsOn() {
        // A fresh preference file has no start-after-boot value, so the first boot broadcast must
        // start nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedService());

        prefs().edit().putBoolean(string(R.string.start_after_boot_key), true).apply();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(TouchBarService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dimensionsTurnIntoPixelsForTheirUnitAndOthersAreRefused() {
        DisplayMetrics metrics = new DisplayMetrics();
        // The densities make the expected pixels exact: 48dp × 2.5 = 120, 4sp × 3 = 12, and 7px
        // passes through unchanged.
        metrics.density = 2.5f;
        metrics.scaledDensity = 3f;
        assertEquals(120f, DimensionConverter.stringToDimension("48dp", metrics), 0f);
        assertEquals(12f, DimensionConverter.stringToDimension("4sp", metrics), 0f);
        assertEquals(7f, DimensionConverter.stringToDimension("7px", metrics), 0f);
        // "48" has no unit, "dp" has no number, and "parsecs" is not in the unit table. Each must
        // throw NumberFormatException, so reaching the AssertionError means the parser accepted
        // the input.
        for (String notADimension : new String[]{"48", "dp", "48 parsecs"}) {
            try {
                DimensionConverter.stringToDimension(notADimension, metrics);
                throw new AssertionError(notADimension);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
