/*
 * Robolectric tests that drive the main screen and the four dock screens through real clicks, page
 * changes and activity results. Each test then checks the stored preferences, the started or
 * stopped services, the broadcasts and the view state that follow. Shared state is read and set
 * through the Device helper: the bar's running flag, the preferences and the restart marker. Each
 * test sets the running flag before building any activity whose icons depend on it. The two
 * private helpers build a fully set-up main activity and read a card's On/Off label.
 */
package com.bradalio.touchbar.ui;

import static com.bradalio.touchbar.Device.app;
import static com.bradalio.touchbar.Device.drawable;
import static com.bradalio.touchbar.Device.prefs;
import static com.bradalio.touchbar.Device.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalio.touchbar.Device;
import com.bradalio.touchbar.R;
import com.bradalio.touchbar.ShortcutHomeScreen;
import com.bradalio.touchbar.custom.CardLayout;
import com.bradalio.touchbar.service.TouchBarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * setup() runs create, start, resume and visible, so views are inflated and listeners attached
     * before a test clicks anything; each call gives a new activity instance.
     */
    private static ActivityMain main() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /**
     * Reads the text of the card's on_off view, which the toggle tests compare with "On" or "Off".
     */
    private static String onOff(CardLayout card) {
        return ((TextView) card.findViewById(R.id.on_off)).getText().toString();
    }

    @Test
    public void pagesSwitchByNavigationAndBySwipingWithTheirTitleAndColour() {
        ActivityMain main = main();
        // The pager holds four pages, and the left-hand card's image background is tinted with the
        // accent colour through a MULTIPLY filter, compared here by building a filter with the
        // same colour and mode.
        assertEquals(4, main.mainScreenViewPager.getAdapter().getCount());
        assertEquals(new PorterDuffColorFilter(main.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY),
                main.leftHand.findViewById(R.id.card_image).getBackground().getColorFilter());

        // Tapping the docks item moves the pager to index 2, and the toolbar title and the app bar
        // colour change with it.
        main.findViewById(R.id.docks_button).performClick();
        assertEquals(2, main.mainScreenViewPager.getCurrentItem());
        assertEquals(string(R.string.docks_title), main.collapsingToolbarLayout.getTitle().toString());
        assertEquals(main.getResources().getColor(R.color.blue), ((ColorDrawable) main.appBarLayout.getBackground()).getColor());

        // Setting the pager directly, as a swipe would, works the other way round: the bottom
        // navigation selection, the title and the colour all follow the page.
        main.mainScreenViewPager.setCurrentItem(1);
        assertEquals(R.id.customizations_button, main.bottomNavigationView.getSelectedItemId());
        assertEquals(string(R.string.customizations_title), main.collapsingToolbarLayout.getTitle().toString());
        assertEquals(main.getResources().getColor(R.color.pink), ((ColorDrawable) main.appBarLayout.getBackground()).getColor());
    }

    @Test
    public void startButtonsStartTheBarWhenStoppedAndStopItWhenRunning() {
        // The running flag is set before the activity is built because the icon shown at setup
        // reflects it: ic_start while the bar is stopped.
        Device.barRunning(false);
        ActivityMain main = main();
        assertEquals(R.drawable.ic_start, drawable(main.startTouchbar));
        // One click starts TouchBarService, which the shadow records rather than runs, and the
        // start button and refresh both switch to ic_stop together.
        main.startTouchbar.performClick();
        assertEquals(TouchBarService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_stop, drawable(main.startTouchbar));
        assertEquals(R.drawable.ic_stop, drawable(main.refresh));

        // With the flag now set to running, refresh takes the stop path and the start button
        // returns to ic_start.
        Device.barRunning(true);
        main.refresh.performClick();
        assertEquals(TouchBarService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_start, drawable(main.startTouchbar));

        // Each of these screens has its own view with the refresh id; the loop checks both
        // directions on each screen and passes the class name as the failure message.
        Class<?>[] screens = {ActivityDocksOrder.class, ActivityButtonsDocks.class, ActivityAppDetector.class, ActivityDockPerApp.class};
        for (Class<?> screen : screens) {
            Device.barRunning(true);
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            ImageView refresh = activity.findViewById(R.id.refresh);
            assertEquals(screen.getName(), R.drawable.ic_stop, drawable(refresh));
            refresh.performClick();
            assertEquals(TouchBarService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
            assertEquals(R.drawable.ic_start, drawable(refresh));
            // Flipping the flag to stopped before the second click makes the same view take the
            // start path, as the started-service check confirms.
            Device.barRunning(false);
            refresh.performClick();
            assertEquals(TouchBarService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
            assertEquals(R.drawable.ic_stop, drawable(refresh));
        }
    }

    @Test
    public void settingTogglesFlipTheStoredValueShowItAndRestartTheBar() {
        ActivityMain main = main();
        CardLayout[] cards = {main.leftHand, main.vibrationCard, main.lockscreenCard, main.startAfterBootCard};
        int[] keys = {R.string.left_hand_key, R.string.vibration_key, R.string.lockscreen_key, R.string.start_after_boot_key};
        // Only the left-hand toggle starts on. After one click, the value read back with its own
        // default must be the negation, which passes only if the click actually wrote the key.
        boolean[] defaults = {true, false, false, false};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(defaults[i] ? "On" : "Off", onOff(cards[i]));
            cards[i].performClick();
            assertEquals(!defaults[i], prefs().getBoolean(string(keys[i]), defaults[i]));
            assertEquals(defaults[i] ? "Off" : "On", onOff(cards[i]));
            // Every toggle also restarts the bar, which Device records.
            assertTrue(Device.barRestarted());
        }
    }

    @Test
    public void shortcutCardAsksTheLauncherForAShortcutToTheToggle() {
        ActivityMain main = main();
        main.shortcut.performClick();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The shortcut request is the last broadcast sent by the click.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        // The extra is read with a default of true, so this passes only if the extra is present
        // and set to false.
        assertFalse(install.getBooleanExtra("duplicate", true));
        assertEquals(string(R.string.start_stop), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutHomeScreen.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void immersiveButtonFlipsThePolicyControl() {
        ActivityMain main = main();
        main.immersive.performClick();
        // Robolectric only records the started intent, so ActivityImmersive is built separately
        // below to exercise its own button.
        assertEquals(ActivityImmersive.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ActivityImmersive immersive = Robolectric.buildActivity(ActivityImmersive.class).setup().get();
        immersive.findViewById(R.id.immersive_button).performClick();
        // The button writes the global policy_control setting, and a second click writes the other
        // value, so the button alternates between the two.
        assertEquals("immersive.navigation=*", Settings.Global.getString(app().getContentResolver(), "policy_control"));
        immersive.findViewById(R.id.immersive_button).performClick();
        assertEquals("null*", Settings.Global.getString(app().getContentResolver(), "policy_control"));
    }

    @Test
    public void colourSwatchesFitTheirCardsAndEachStoresTintsBroadcastsAndRestarts() {
        ActivityMain main = main();
        // The fit check below is made at this 320dp screen width.
        assertEquals(320, main.getResources().getConfiguration().screenWidthDp);
        int[] card = new int[2];
        int[] swatch = new int[2];
        CardLayout[] cards = {main.backgroundColorCard, main.buttonsColorCard, main.iconsColorCard, main.closeIconColorCard};
        int[] keys = {R.string.background_color_key, R.string.buttons_color_key, R.string.icons_color_key, R.string.open_close_icon_color_key};
        // The background card uses the material palette and the other three use the accent
        // palette; each grid must hold one swatch per palette colour, laid out in five columns.
        int[] palettes = {R.array.material_colors, R.array.material_accent_colors, R.array.material_accent_colors, R.array.material_accent_colors};
        for (int i = 0; i < cards.length; i++) {
            int[] colours = main.getResources().getIntArray(palettes[i]);
            GridLayout grid = cards[i].getGridLayout();
            assertEquals(colours.length, grid.getChildCount());
            assertEquals(5, grid.getColumnCount());
            // Child 4 is the fifth swatch, the right end of the first row. Its right edge (window
            // x plus width) must not pass the card's right edge.
            View lastColumn = grid.getChildAt(4);
            cards[i].getLocationInWindow(card);
            lastColumn.getLocationInWindow(swatch);
            assertTrue(swatch[0] + lastColumn.getWidth() <= card[0] + cards[i].getWidth());

            // Swatch 2 is tinted with palette colour 2. Clicking it stores that colour under the
            // card's key and tints the card image the same way. It also broadcasts an intent whose
            // action is the key and whose extra of the same name holds the colour, and it restarts
            // the bar.
            assertEquals(new PorterDuffColorFilter(colours[2], PorterDuff.Mode.MULTIPLY), grid.getChildAt(2).getBackground().getColorFilter());
            grid.getChildAt(2).performClick();
            assertEquals(colours[2], prefs().getInt(string(keys[i]), 0));
            assertEquals(new PorterDuffColorFilter(colours[2], PorterDuff.Mode.MULTIPLY),
                    ((ImageView) cards[i].findViewById(R.id.card_image)).getColorFilter());
            List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
            Intent colour = broadcasts.get(broadcasts.size() - 1);
            assertEquals(string(keys[i]), colour.getAction());
            assertEquals(colours[2], colour.getIntExtra(string(keys[i]), 0));
            assertTrue(Device.barRestarted());
        }
    }

    @Test
    public void widgetCardPicksAWidgetConfiguresItWhenNeededAndStoresIt() {
        // Two bound widgets are registered: id 7 has no configure activity, while id 8 has one.
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        AppWidgetProviderInfo weather = new AppWidgetProviderInfo();
        weather.provider = new ComponentName("com.example.weather", "com.example.weather.WeatherWidget");
        weather.configure = new ComponentName("com.example.weather", "com.example.weather.Configure");
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(7, clock);
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(8, weather);
        ActivityMain main = main();
        ShadowActivity shadow = shadowOf(main);

        // The host hands out id 7 on its next allocation, and the pick intent must carry that id.
        shadowOf(main.appWidgetHost).setAppWidgetIdToAllocate(7);
        main.widgetDock.performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        assertEquals(7, pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // An OK result from the picker for id 7 stores it at once, since that widget has no
        // configure step.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(7, prefs().getInt(string(R.string.widget_dock_key), 0));
        assertTrue(Device.barRestarted());

        shadowOf(main.appWidgetHost).setAppWidgetIdToAllocate(8);
        main.widgetDock.performClick();
        pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        // For id 8, the OK result from the picker starts the widget's configure activity instead.
        // The stored id stays 7 until that activity also returns OK, and only then becomes 8.
        ShadowActivity.IntentForResult configure = shadow.getNextStartedActivityForResult();
        assertEquals(weather.configure, configure.intent.getComponent());
        assertEquals(7, prefs().getInt(string(R.string.widget_dock_key), 0));
        shadow.receiveResult(configure.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        assertEquals(8, prefs().getInt(string(R.string.widget_dock_key), 0));
        assertTrue(Device.barRestarted());
    }
}
