/*
 * Robolectric tests of the dock screens: dragging and long-pressing dock rows, picking button
 * actions and their runtime permissions, choosing apps in multi-choice lists, and setting a dock
 * per app. Dialog choices go through the two helpers, which tap a row of the latest dialog's list
 * and press its positive button. Each test checks the preferences written, the restarts recorded
 * through Device and the views that follow.
 */
package com.bradalio.touchbar.ui;

import static com.bradalio.touchbar.Device.drawable;
import static com.bradalio.touchbar.Device.prefs;
import static com.bradalio.touchbar.Device.string;
import static com.bradalio.touchbar.Device.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.touchbar.Device;
import com.bradalio.touchbar.R;
import com.bradalio.touchbar.custom.ButtonLayout;
import com.bradalio.touchbar.custom.CardLayout;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DockSettingsTest {

    /**
     * Taps the item at the given position of the list in the dialog shown last.
     */
    private static ListView chooseInLatestDialog(int position) {
        // The latest dialog may be an AndroidX or a framework AlertDialog, and the two types share
        // no list accessor, so each is cast on its own.
        ListView list = ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                : ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so the adapter builds one for the position, and the
        // position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return list;
    }

    private static void pressDone() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog posted, so stored values can be read
        // right after.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The fixed 320 by 320 dp screen sets the layout that the touch coordinates below are taken
     * from.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void dragReordersTheDocksAndALongPressHidesOrShowsOne() {
        ActivityDocksOrder screen = Robolectric.buildActivity(ActivityDocksOrder.class).setup().get();
        // Idling lets posted layout work finish before view positions are read.
        ShadowLooper.idleMainLooper();
        DragLinearLayout list = screen.findViewById(R.id.docks_list);
        View primary = screen.findViewById(R.id.primary_dock_item);
        View secondary = screen.findViewById(R.id.secondary_dock_item);

        View window = screen.getWindow().getDecorView();
        int[] at = new int[2];
        primary.getLocationInWindow(at);
        // The drag goes to the decor view 10 px inside the primary row and moves down by one row
        // height, which swaps the first two rows. The order is then stored under the keys "0" and
        // "1", each holding its row's dock key.
        touch(window, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        touch(window, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10 + primary.getHeight());
        touch(window, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10 + primary.getHeight());
        assertEquals(secondary, list.getChildAt(0));
        assertEquals(primary, list.getChildAt(1));
        assertEquals(string(R.string.second_buttons_dock_key), prefs().getString("0", null));
        assertEquals(string(R.string.first_buttons_dock_key), prefs().getString("1", null));

        View music = screen.findViewById(R.id.music_dock_item);
        // A long press toggles the dock's visibility, stored under its key plus "_visibility".
        // Hiding it gives the unselected background and a bar restart; showing it again removes
        // the background.
        music.performLongClick();
        assertEquals(false, prefs().getBoolean(string(R.string.music_key) + "_visibility", true));
        assertEquals(R.drawable.unselected, shadowOf(music.getBackground()).getCreatedFromResId());
        assertTrue(Device.barRestarted());
        music.performLongClick();
        assertEquals(true, prefs().getBoolean(string(R.string.music_key) + "_visibility", false));
        assertNull(music.getBackground());

        // A new instance reads the stored order back, with all six dock rows present.
        ActivityDocksOrder reopened = Robolectric.buildActivity(ActivityDocksOrder.class).setup().get();
        DragLinearLayout reordered = reopened.findViewById(R.id.docks_list);
        assertEquals(R.id.secondary_dock_item, reordered.getChildAt(0).getId());
        assertEquals(R.id.primary_dock_item, reordered.getChildAt(1).getId());
        assertEquals(6, reordered.getChildCount());
    }

    @Test
    public void buttonTakesTheChosenActionAsksForItsPermissionsAndAppsSwitcherIsSet() {
        Device.installApp("com.example.notes", "Notes");
        Device.installApp("com.example.zeta", "Zeta");
        // Zeta is preselected for the apps switcher before the screen reads the set.
        prefs().edit().putStringSet(string(R.string.apps_switcher_key), Collections.singleton("com.example.zeta")).apply();
        ActivityButtonsDocks screen = Robolectric.buildActivity(ActivityButtonsDocks.class).setup().get();
        ButtonLayout button = screen.findViewById(R.id.first_dock_1_button);
        assertEquals(R.drawable.ic_brightness, drawable(button.getImageView()));

        button.performClick();
        // The action dialog has 14 entries. Entry 9 stores "flashlight" for the first button,
        // changes its icon and asks for CAMERA.
        ListView actions = chooseInLatestDialog(9);
        assertEquals(14, actions.getCount());
        assertEquals("flashlight", prefs().getString(string(R.string.primary_one_key), null));
        assertEquals(R.drawable.ic_flashlight_on, drawable(button.getImageView()));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(Device.barRestarted());
        // Robolectric only records permission requests, so the grant is delivered to the activity
        // by hand.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        ButtonLayout third = screen.findViewById(R.id.third_dock_4_button);
        third.performClick();
        // Entry 10 stores "phone" and asks for READ_CONTACTS and CALL_PHONE in one request,
        // answered here as granted.
        chooseInLatestDialog(10);
        assertEquals("phone", prefs().getString(string(R.string.terziary_four_key), null));
        assertEquals(R.drawable.ic_phone, drawable(third.getImageView()));
        ShadowActivity.PermissionsRequest phone = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, phone.requestedPermissions);
        screen.onRequestPermissionsResult(2, phone.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        screen.findViewById(R.id.third_dock_3_button).performClick();
        chooseInLatestDialog(10);
        // After that grant, choosing phone for another button records no new request: the last
        // request is still the very same object.
        assertSame(phone, shadowOf(screen).getLastRequestedPermission());

        screen.findViewById(R.id.apps_switcher_card).performClick();
        // Notes is row 0 of the app list. Ticking it and pressing done stores it together with the
        // preselected Zeta.
        ListView apps = chooseInLatestDialog(0);
        assertEquals("Notes", apps.getAdapter().getItem(0).toString());
        pressDone();
        assertEquals(new HashSet<>(Arrays.asList("com.example.notes", "com.example.zeta")), prefs().getStringSet(string(R.string.apps_switcher_key), null));

        CardLayout names = screen.findViewById(R.id.apps_switcher_options_card);
        // The names option starts on, so one click stores false, shows Off and restarts the bar.
        names.performClick();
        assertEquals(false, prefs().getBoolean(string(R.string.apps_switcher_names_key), true));
        assertEquals("Off", ((TextView) names.findViewById(R.id.on_off)).getText().toString());
        assertTrue(Device.barRestarted());
    }

    @Test
    public void appDetectorScreenOpensUsageAccessStoresTheBlacklistAndLinksToDockPerApp() {
        Device.installApp("com.example.maps", "Maps");
        Device.installApp("com.example.notes", "Notes");
        // Notes is preset as blacklisted before the screen is built.
        prefs().edit().putStringSet(string(R.string.blacklist_key), Collections.singleton("com.example.notes")).apply();
        ActivityAppDetector screen = Robolectric.buildActivity(ActivityAppDetector.class).setup().get();

        screen.findViewById(R.id.app_detector_card).performClick();
        // The detector card opens the usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        screen.findViewById(R.id.blacklist_card).performClick();
        // Maps is row 0, and ticking it adds it to the stored blacklist beside Notes; the change
        // restarts the bar.
        ListView apps = chooseInLatestDialog(0);
        assertEquals("Maps", apps.getAdapter().getItem(0).toString());
        pressDone();
        assertEquals(new HashSet<>(Arrays.asList("com.example.maps", "com.example.notes")), prefs().getStringSet(string(R.string.blacklist_key), null));
        assertTrue(Device.barRestarted());

        screen.findViewById(R.id.dock_per_app_card).performClick();
        assertEquals(ActivityDockPerApp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dockPerAppListsAppsByNameAndStoresTheChosenDock() {
        Device.installApp("com.example.zeta", "Zeta");
        Device.installApp("com.example.alpha", "Alpha");
        ActivityDockPerApp screen = Robolectric.buildActivity(ActivityDockPerApp.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.dock_per_app_list);
        View first = list.getChildAt(0);
        TextView dock = first.findViewById(R.id.dock_per_app_item_dock);
        // Zeta is installed before Alpha, yet Alpha is the first row and Zeta the last, so the
        // list follows app names rather than install order.
        assertEquals("Alpha", ((TextView) first.findViewById(R.id.dock_per_app_item_title)).getText().toString());
        // A row with no dock chosen shows the preferred_dock text.
        assertEquals(string(R.string.preferred_dock), dock.getText().toString());
        assertEquals("Zeta", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.dock_per_app_item_title)).getText().toString());

        first.performClick();
        // Entry 3 of the dock dialog is the music dock. The choice is stored under
        // dock_per_app_key plus the package, as the package, "@" and the dock name, and the row
        // label shows the dock after "Preferred dock: ".
        chooseInLatestDialog(3);
        assertEquals("com.example.alpha@" + string(R.string.music),
                prefs().getString(string(R.string.dock_per_app_key) + "com.example.alpha", null));
        assertEquals("Preferred dock: " + string(R.string.music), dock.getText().toString());
    }
}
