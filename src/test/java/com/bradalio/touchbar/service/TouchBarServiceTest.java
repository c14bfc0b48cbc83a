/*
 * Drives TouchBarService under Robolectric and checks its overlay window, docks, buttons, app
 * detector and widget page against shadowed system services. Each test first seeds preferences or
 * system state, then calls start(), which stores the screen width, creates and starts the service
 * and idles the main looper. Assertions read the service's package-visible fields (params,
 * dockPager, the buttons) and the shadows' records of windows, settings, broadcasts and started
 * activities. idle() advances the looper by a time span for delayed work, and nextActivity()
 * consumes started-activity intents in order.
 */
package com.bradalio.touchbar.service;

import static com.bradalio.touchbar.Device.app;
import static com.bradalio.touchbar.Device.drawable;
import static com.bradalio.touchbar.Device.prefs;
import static com.bradalio.touchbar.Device.string;
import static com.bradalio.touchbar.Device.tap;
import static com.bradalio.touchbar.Device.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.bradalio.touchbar.Device;
import com.bradalio.touchbar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchBarServiceTest {
    /**
     * Stored under "width" before every start. The tests expect an expanded bar to be exactly this
     * many pixels wide.
     */
    private static final int SCREEN_WIDTH = 320;

    private TouchBarService start() {
        // ActivityMain stores the screen width, which the bar takes when it expands.
        prefs().edit().putInt("width", SCREEN_WIDTH).apply();
        // Starts with flags 0 and start id 1. Idling afterwards runs any work posted during
        // creation before the assertions read state.
        TouchBarService service = Robolectric.buildService(TouchBarService.class).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    private static List<View> windows() {
        // The views added through WindowManager, which are the overlay windows the service is
        // showing.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
    }

    private static int px(int dp) {
        // Rounds dp × density so the result can be compared with pixel layout values.
        return Math.round(dp * app().getResources().getDisplayMetrics().density);
    }

    private static Object[] pageTags(TouchBarService service) {
        // Sizes the array by the adapter's count and fills each slot from the child whose position
        // the adapter reports. A page the pager has not instantiated leaves its slot null. Pages
        // carry their dock names as tags.
        Object[] tags = new Object[service.dockPager.getAdapter().getCount()];
        for (int i = 0; i < service.dockPager.getChildCount(); i++) {
            View page = service.dockPager.getChildAt(i);
            tags[service.dockPager.getAdapter().getItemPosition(page)] = page.getTag();
        }
        return tags;
    }

    private static Intent nextActivity() {
        // Each call consumes one intent, so successive calls walk through activities in the order
        // they started, and null means none are left.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void idle(int millis) {
        // Advances the looper clock by the given span, running delayed posts such as the collapse
        // after 500 ms or the detector's polling.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void barShowsTheVisibleDocksAndTheCloseButtonCollapsesAndExpandsIt() {
        TouchBarService service = start();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The service must run in the foreground and show exactly one window, the bar, anchored
        // bottom-start.
        assertEquals(Collections.singletonList(service.touchBar), windows());
        assertEquals(Gravity.START | Gravity.BOTTOM, service.params.gravity);
        // With every dock visible and no stored order, the pages are the three button docks,
        // music, widget and app detector, in that order.
        assertEquals(Arrays.asList(string(R.string.first_buttons_dock), string(R.string.second_buttons_dock),
                string(R.string.third_buttons_dock), string(R.string.music), string(R.string.widget),
                string(R.string.app_detector)), Arrays.asList(pageTags(service)));
        assertEquals(4, service.primary.getChildCount());

        View close = service.touchBar.findViewById(R.id.close_button);
        // The first tap collapses the bar, and after 500 ms the window is 48dp wide. A second tap
        // restores the full SCREEN_WIDTH.
        tap(close);
        idle(500);
        assertEquals(px(48), service.params.width);
        tap(close);
        assertEquals(SCREEN_WIDTH, service.params.width);
    }

    @Test
    public void collapsedBarDragsOnEitherAxisAndATapAfterTheDragExpandsIt() {
        TouchBarService service = start();
        View close = service.touchBar.findViewById(R.id.close_button);
        tap(close);
        idle(500);

        // A drag from (100, 100) to (160, 40) moves x by +60. The finger moves up by 60, and the
        // test expects y to rise to 60 because the window is anchored at the bottom.
        touch(close, MotionEvent.ACTION_DOWN, 100, 100);
        touch(close, MotionEvent.ACTION_MOVE, 160, 40);
        touch(close, MotionEvent.ACTION_UP, 160, 40);
        assertEquals(60, service.params.x);
        assertEquals(60, service.params.y);
        assertEquals(px(48), service.params.width);
        // The second drag is purely vertical, 60 up again, taking y from 60 to 120. The width
        // stays collapsed, so a drag is not treated as a tap.
        touch(close, MotionEvent.ACTION_DOWN, 100, 100);
        touch(close, MotionEvent.ACTION_MOVE, 100, 40);
        touch(close, MotionEvent.ACTION_UP, 100, 40);
        assertEquals(120, service.params.y);
        assertEquals(px(48), service.params.width);

        // A tap after the drags expands the bar, and the expanded bar is expected back at x 0.
        tap(close);
        assertEquals(SCREEN_WIDTH, service.params.width);
        assertEquals(0, service.params.x);
    }

    @Test
    public void touchOutsideCollapsesTheBar() {
        TouchBarService service = start();
        // ACTION_OUTSIDE reports a touch outside the window. After the 500 ms animation span the
        // bar must be collapsed both in state and in width.
        touch(service.touchBar, MotionEvent.ACTION_OUTSIDE, 0, 0);
        idle(500);
        assertFalse(service.expanded);
        assertEquals(px(48), service.params.width);
    }

    @Test
    public void barFollowsTheHandVibrationAndColourSettings() {
        // Sets the right-hand layout with vibration on and four distinct colours, so each
        // assertion can tell which setting reached which view.
        prefs().edit().putBoolean(string(R.string.left_hand_key), false)
                .putBoolean(string(R.string.vibration_key), true)
                .putInt(string(R.string.background_color_key), Color.RED)
                .putInt(string(R.string.buttons_color_key), Color.GREEN)
                .putInt(string(R.string.icons_color_key), Color.YELLOW)
                .putInt(string(R.string.open_close_icon_color_key), Color.CYAN).apply();
        TouchBarService service = start();

        // The right-hand setting anchors the window at END and gives the dock a 48dp right margin.
        assertEquals(Gravity.END | Gravity.BOTTOM, service.params.gravity);
        assertEquals(px(48), service.dockParams.rightMargin);
        assertEquals(Color.RED, ((ColorDrawable) service.touchBarLayout.getBackground()).getColor());
        assertEquals(Color.GREEN, service.brightness.getBgButton().getColor().getDefaultColor());
        assertNotNull(service.brightness.getImageView().getColorFilter());
        assertNotNull(service.closeButton.getColorFilter());

        touch(service.closeButton, MotionEvent.ACTION_DOWN, 10, 10);
        // A press on the close button must vibrate for 50 ms when vibration is on.
        assertEquals(50, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void barBuildsItsPagesInTheStoredOrderWithoutHiddenDocks() {
        // The page order is stored under keys "0" to "5", each holding a dock key. Two docks are
        // hidden by a "<key>_visibility" flag set to false.
        prefs().edit().putString("0", string(R.string.music_key))
                .putString("1", string(R.string.first_buttons_dock_key))
                .putString("2", string(R.string.app_detector_key))
                .putString("3", string(R.string.third_buttons_dock_key))
                .putString("4", string(R.string.widget_key))
                .putString("5", string(R.string.second_buttons_dock_key))
                .putBoolean(string(R.string.widget_key) + "_visibility", false)
                .putBoolean(string(R.string.second_buttons_dock_key) + "_visibility", false).apply();
        TouchBarService service = start();

        // Hidden docks drop out and the rest keep their stored order. With the widget page hidden,
        // no widget host is created.
        assertEquals(Arrays.asList(string(R.string.music), string(R.string.first_buttons_dock),
                string(R.string.app_detector), string(R.string.third_buttons_dock)), Arrays.asList(pageTags(service)));
        assertNull(service.appWidgetHost);
    }

    @Test
    public void levelButtonsOpenSlidersThatSetBrightnessAndVolumes() {
        // Manual brightness mode (0) at level 100 and a normal ringer make the first icons
        // predictable. 100 falls in the low band, as the next test's thresholds show.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        TouchBarService service = start();
        assertEquals(R.drawable.ic_brightness_low, drawable(service.brightness.getImageView()));

        // Opening one slider hides the other level buttons, as the sound button shows here.
        service.brightness.getImageView().performClick();
        assertEquals(View.VISIBLE, service.brightness.getSeekBar().getVisibility());
        assertEquals(View.GONE, service.sound.getVisibility());
        // Slider progress is written straight to SCREEN_BRIGHTNESS. The option button switches to
        // automatic mode (1), so the closed button shows the adaptive icon, and a long click
        // returns it to manual (0).
        service.brightness.getSeekBar().setProgress(240);
        assertEquals(240, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        service.brightness.getOption().performClick();
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        service.brightness.getImageView().performClick();
        assertEquals(View.GONE, service.brightness.getSeekBar().getVisibility());
        assertEquals(R.drawable.ic_adaptive, drawable(service.brightness.getImageView()));
        service.brightness.getImageView().performLongClick();
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // The music slider sets STREAM_MUSIC and the option button mutes it to 0, which switches
        // the icon to mute. A long click opens sound settings.
        service.sound.getImageView().performClick();
        service.sound.getSeekBar().setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.sound.getOption().performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.sound.getImageView().performClick();
        assertEquals(R.drawable.ic_mute, drawable(service.sound.getImageView()));
        service.sound.getImageView().performLongClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, nextActivity().getAction());

        // The ring slider opens at the current ring volume of 5 and writes new progress to
        // STREAM_RING. Its option button switches the ringer to silent.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        service.ring.getImageView().performClick();
        assertEquals(5, service.ring.getSeekBar().getProgress());
        service.ring.getSeekBar().setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        service.ring.getOption().performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        service.ring.getImageView().performClick();
        assertEquals(R.drawable.ic_silent, drawable(service.ring.getImageView()));
        // Starting from silent, each long click steps the ringer once: normal, vibrate, then
        // silent again.
        int[] cycle = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        for (int mode : cycle) {
            service.ring.getImageView().performLongClick();
            assertEquals(mode, audio.getRingerMode());
        }
    }

    @Test
    public void brightnessAndMusicVolumeLevelsPickTheirIcons() {
        TouchBarService service = start();
        // Brightness bands are 0–114 low, 115–229 medium and 230 upward full. The pairs sit on
        // both sides of each boundary.
        int[][] brightness = {{0, R.drawable.ic_brightness_low}, {114, R.drawable.ic_brightness_low},
                {115, R.drawable.ic_brightness_med}, {229, R.drawable.ic_brightness_med}, {230, R.drawable.ic_brightness}};
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        for (int[] level : brightness) {
            Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level[0]);
            service.setBrightness();
            assertEquals("brightness " + level[0], level[1], drawable(service.brightness.getImageView()));
        }
        AudioManager audio = app().getSystemService(AudioManager.class);
        // The volume bands below depend on the shadow's music maximum of 15, so that value is
        // checked first.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // With a maximum of 15: 0 is mute, 1–7 low, 8–13 medium, and 14 upward full.
        int[][] volume = {{0, R.drawable.ic_mute}, {1, R.drawable.ic_volume_low}, {7, R.drawable.ic_volume_low},
                {8, R.drawable.ic_volume_med}, {13, R.drawable.ic_volume_med}, {14, R.drawable.ic_volume}};
        for (int[] level : volume) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, level[0], 0);
            service.setMedia();
            assertEquals("volume " + level[0], level[1], drawable(service.sound.getImageView()));
        }
    }

    @Test
    public void toggleButtonsFlipTheirStatesAndLaunchButtonsOpenTheirScreens() {
        // Puts the flashlight in the first primary slot so its button exists. Wi-Fi starts on and
        // auto-rotation off.
        prefs().edit().putString(string(R.string.primary_one_key), "flashlight").apply();
        WifiManager wifi = app().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        TouchBarService service = start();
        assertEquals(R.drawable.ic_rotation_off, drawable(service.rotation.getImageView()));

        // The click turns Wi-Fi off at once. The icon changes only after the state-change
        // broadcast arrives and the looper runs.
        service.wifi.getImageView().performClick();
        assertFalse(wifi.isWifiEnabled());
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_wifi_off, drawable(service.wifi.getImageView()));

        // Bluetooth is compared with whatever the shadow reported at the start, because the click
        // must invert it either way.
        boolean bluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
        service.bluetooth.getImageView().performClick();
        assertEquals(!bluetoothOn, BluetoothAdapter.getDefaultAdapter().isEnabled());
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(bluetoothOn ? R.drawable.ic_bluetooth_off : R.drawable.ic_bluetooth, drawable(service.bluetooth.getImageView()));

        // The rotation button writes ACCELEROMETER_ROTATION 1, and its icon updates once the
        // looper has run.
        service.rotation.getImageView().performClick();
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_rotation, drawable(service.rotation.getImageView()));

        // Turning the torch on opens a Camera in torch flash mode and starts its preview. The
        // reference is kept so the off click can be checked by releasing this same camera.
        service.flashlight.getImageView().performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, service.flashCamera.getParameters().getFlashMode());
        assertTrue(shadowOf(service.flashCamera).isPreviewing());
        assertEquals(R.drawable.ic_flashlight_on, drawable(service.flashlight.getImageView()));
        Camera torch = service.flashCamera;
        service.flashlight.getImageView().performClick();
        assertTrue(shadowOf(torch).isReleased());
        assertEquals(R.drawable.ic_flashlight_off, drawable(service.flashlight.getImageView()));

        // Airplane mode and mobile data are not toggled here: their buttons open the matching
        // settings screens.
        service.airplane.getImageView().performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextActivity().getAction());
        service.data.getImageView().performClick();
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", nextActivity().getComponent().getClassName());
        // Each toggle is found by its view tag, and a long press opens its settings screen. The
        // intent must carry FLAG_ACTIVITY_NEW_TASK, which starting an activity outside an activity
        // context requires.
        String[][] longPresses = {{"wifi", Settings.ACTION_WIFI_SETTINGS}, {"bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"rotation", Settings.ACTION_DISPLAY_SETTINGS}};
        for (String[] button : longPresses) {
            service.touchBar.findViewWithTag(button[0]).performLongClick();
            Intent settings = nextActivity();
            assertEquals(button[1], settings.getAction());
            assertTrue(button[0], (settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // The camera button opens the still-image camera and removes the bar's window.
        service.camera.getImageView().performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextActivity().getAction());
        assertTrue(windows().isEmpty());
        // The camera app lets the camera go.
        shadowOf(app().getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ShadowLooper.idleMainLooper();
        // After a camera becomes available the bar window must return, with its docks showing.
        assertEquals(Collections.singletonList(service.touchBar), windows());
        assertEquals(View.VISIBLE, service.dockPager.getVisibility());
    }

    @Test
    public void searchAndMessageButtonsSendTheTypedText() {
        TouchBarService service = start();

        // The search button reveals a text field. The IME search action sends ACTION_WEB_SEARCH
        // with the typed query and hides the field again.
        service.google.getImageView().performClick();
        assertEquals(View.VISIBLE, service.google.getEditText().getVisibility());
        service.google.getEditText().setText("weather tomorrow");
        service.google.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = nextActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("weather tomorrow", search.getStringExtra(SearchManager.QUERY));
        assertEquals(View.GONE, service.google.getEditText().getVisibility());

        // The message button sends ACTION_SEND with the text, addressed to the com.whatsapp
        // package.
        service.whatsapp.getImageView().performClick();
        service.whatsapp.getEditText().setText("on my way");
        service.whatsapp.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEND);
        Intent message = nextActivity();
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertEquals("com.whatsapp", message.getPackage());
        assertEquals("on my way", message.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appsSwitcherListsTheChosenAppsAndLaunchesOne() {
        // Only Notes is installed. The saved set also names a package that is not installed, and
        // app names are switched off.
        Device.installApp("com.example.notes", "Notes");
        prefs().edit().putStringSet(string(R.string.apps_switcher_key), new HashSet<>(Arrays.asList("com.example.notes", "com.example.gone")))
                .putBoolean(string(R.string.apps_switcher_names_key), false).apply();
        TouchBarService service = start();

        service.appsSwitcher.getImageView().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, service.subDock.getVisibility());
        // Both saved packages get a row, including the missing one. A HashSet has no fixed order,
        // so the rows are swapped if the first one is not Notes.
        assertEquals(2, service.subDock.getChildCount());
        View app = service.subDock.getChildAt(0);
        View gone = service.subDock.getChildAt(1);
        if (!"Notes".equals(((TextView) app.findViewById(R.id.app_name)).getText().toString())) {
            gone = app;
            app = service.subDock.getChildAt(1);
        }
        TextView name = app.findViewById(R.id.app_name);
        assertEquals("Notes", name.getText().toString());
        // With names switched off, the label holds the app's name but is hidden.
        assertEquals(View.GONE, name.getVisibility());

        // An app that is no longer installed has nothing to launch.
        gone.performClick();
        assertNull(nextActivity());
        app.performClick();
        // Launching an app opens its ".Main" launcher activity and must also stop and then start
        // the bar.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), nextActivity().getComponent());
        assertTrue(Device.barRestarted());
    }

    /**
     * The contacts provider that the device holds.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the tests can insert rows after Robolectric builds the provider. Each onCreate
         * replaces it with a fresh in-memory database.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER)");
            db.execSQL("CREATE TABLE phones (display_name TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Paths under /data/phones read the phones table and every other path reads contacts.
            // Projection, selection, arguments and sort order pass straight to SQLite.
            String table = uri.getPath().startsWith("/data/phones") ? "phones" : "contacts";
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        static void add(String name, String number, boolean starred) {
            // Each contact's _id is assigned by SQLite. Its phone row is linked to it only by the
            // shared display name.
            db.execSQL("INSERT INTO contacts (display_name, starred) VALUES (?, ?)", new Object[]{name, starred ? 1 : 0});
            db.execSQL("INSERT INTO phones VALUES (?, ?)", new Object[]{name, number});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void phoneButtonListsStarredContactsAndCallsOne() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Cy is starred but has no row in the phones table.
        Contacts.db.execSQL("INSERT INTO contacts (display_name, starred) VALUES ('Cy', 1)");
        prefs().edit().putString(string(R.string.primary_one_key), "phone").apply();
        TouchBarService service = start();

        // A starred contact while no contact has a phone number.
        service.phone.getImageView().performClick();
        ShadowLooper.idleMainLooper();
        // Tapping Cy, who has no number, gives a bare "tel:" URI. The second click on the phone
        // button closes the sub-dock.
        service.subDock.getChildAt(0).performClick();
        assertEquals(Uri.parse("tel:"), nextActivity().getData());
        service.phone.getImageView().performClick();

        // Ann is starred and Bob is not, so only one row appears.
        Contacts.db.execSQL("DELETE FROM contacts");
        Contacts.add("Bob", "555-000-1111", false);
        Contacts.add("Ann", "555-123-4567", true);
        service.phone.getImageView().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, service.subDock.getAdapter().getItemCount());
        View contact = service.subDock.getChildAt(0);
        assertEquals("Ann", ((TextView) contact.findViewById(R.id.app_name)).getText().toString());

        contact.performClick();
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call uses ACTION_CALL with the dashes stripped: "555-123-4567" becomes
        // tel:5551234567.
        assertEquals(Uri.parse("tel:5551234567"), call.getData());
    }

    @Test
    public void musicDockControlsThePlayerAndChoosesAnother() {
        Device.installApp("com.example.player", "Player");
        prefs().edit().putString(string(R.string.music_player_key), "com.example.player").apply();
        TouchBarService service = start();

        service.next.getImageView().performClick();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The newest broadcast must be a MEDIA_BUTTON intent addressed to the chosen player,
        // carrying the KEYCODE_MEDIA_NEXT key event.
        Intent next = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, next.getAction());
        assertEquals("com.example.player", next.getPackage());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, next.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT).getKeyCode());

        // Once music is active and the broadcast has been handled, the play/pause button must show
        // the pause icon.
        shadowOf(app().getSystemService(AudioManager.class)).setIsMusicActive(true);
        app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_pause, drawable(service.playPause.getImageView()));

        service.musicPlayerIcon.performClick();
        assertEquals("com.example.player", nextActivity().getComponent().getPackageName());

        Device.installApp("com.example.radio", "Radio");
        // Registers Radio as a MEDIA_BUTTON receiver so the long press lists it as a player.
        // Choosing it saves its package as the music player and restarts the bar.
        ResolveInfo radio = new ResolveInfo();
        radio.activityInfo = new ActivityInfo();
        radio.activityInfo.packageName = "com.example.radio";
        radio.activityInfo.name = "com.example.radio.MediaButtons";
        radio.activityInfo.nonLocalizedLabel = "Radio";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), radio);
        service.musicPlayerIcon.performLongClick();
        ShadowLooper.idleMainLooper();
        View player = service.subDock.getChildAt(0);
        assertEquals("Radio", ((TextView) player.findViewById(R.id.app_name)).getText().toString());
        player.performClick();
        assertEquals("com.example.radio", prefs().getString(string(R.string.music_player_key), null));
        assertTrue(Device.barRestarted());
    }

    private static void foregroundApp(String packageName) {
        // Records a daily usage entry last used now, so a usage query sees this package as the
        // most recently used one.
        long now = System.currentTimeMillis();
        UsageStatsManager usage = app().getSystemService(UsageStatsManager.class);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    @Test
    public void appDetectorShowsTheForegroundAppAndTurnsToItsDock() {
        Device.installApp("com.example.maps", "Maps", Color.GREEN);
        foregroundApp("com.example.maps");
        // The per-app key maps a package to "package@dockName", here the music page.
        prefs().edit().putString(string(R.string.dock_per_app_key) + "com.example.maps", "com.example.maps@" + string(R.string.music)).apply();
        TouchBarService service = start();
        // Idling 500 ms lets the detector's first check run.
        idle(500);

        // The detector shows the app's installed icon, which is the green ColorDrawable, and turns
        // the pager to the music page.
        assertEquals(Color.GREEN, ((ColorDrawable) service.onScreenApp.getDrawable()).getColor());
        assertEquals(string(R.string.music), pageTags(service)[service.dockPager.getCurrentItem()]);
        assertEquals(View.VISIBLE, service.dockPager.getVisibility());
    }

    @Test
    public void appDetectorHidesTheDocksOnlyWhileABlacklistedAppIsInFront() {
        Device.installApp("com.example.maps", "Maps");
        Device.installApp("com.example.notes", "Notes");
        foregroundApp("com.example.maps");
        // The blacklist does not contain the foreground app, so the docks stay visible.
        prefs().edit().putStringSet(string(R.string.blacklist_key), new HashSet<>(Arrays.asList("org.other", "com.example.mail"))).apply();
        TouchBarService service = start();
        idle(500);
        assertEquals(View.VISIBLE, service.dockPager.getVisibility());

        // The blacklist changes after the start, and the next check must read it and hide the
        // docks.
        prefs().edit().putStringSet(string(R.string.blacklist_key), Collections.singleton("com.example.maps")).apply();
        idle(500);
        assertEquals(View.GONE, service.dockPager.getVisibility());

        // The clock advances first so that Notes is recorded as used later than Maps and becomes
        // the foreground app.
        idle(1000);
        foregroundApp("com.example.notes");
        idle(500);
        assertEquals(View.VISIBLE, service.dockPager.getVisibility());
    }

    @Test
    public void widgetPageHostsTheChosenWidgetAndListensForItsUpdates() {
        // Binds widget id 7 to a clock provider and stores that id as the widget-dock choice.
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        clock.minHeight = 100;
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(7, clock);
        prefs().edit().putInt(string(R.string.widget_dock_key), 7).apply();
        TouchBarService service = start();

        // The widget page's first child must host widget 7, and the host must be listening for its
        // updates.
        AppWidgetHostView hosted = (AppWidgetHostView) service.widgetLayout.getChildAt(0);
        assertEquals(7, hosted.getAppWidgetId());
        assertTrue(shadowOf(service.appWidgetHost).isListening());
    }
}
