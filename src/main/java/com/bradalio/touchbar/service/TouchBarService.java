/*
 * Runs a floating bar of quick controls that is drawn over other apps as an overlay window and
 * kept alive by a foreground notification. Setup flows from onCreate through
 * startContentAndReceiver into addTouchBar. addTouchBar inflates the bar, fills a ViewPager with
 * up to six dock pages chosen by stored preferences, and attaches the window. The inner
 * ViewPagerAdapter builds each button and handles most of their taps. Button fields such as
 * brightness, sound or wifi are shared state: they stay null until their dock builds them, and the
 * observers, receivers and pager callbacks that reach them later usually sit inside try blocks
 * that swallow the failure. Layout updates go through the shared params object and check the
 * window token first, because the camera button can detach the overlay.
 */
package com.bradalio.touchbar.service;

import android.accessibilityservice.AccessibilityService;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradalio.touchbar.DimensionConverter;
import com.bradalio.touchbar.R;
import com.bradalio.touchbar.adapter.AppShortcutsAdapter;
import com.bradalio.touchbar.adapter.ContactsAdapter;
import com.bradalio.touchbar.adapter.MusicPlayersAdapter;
import com.bradalio.touchbar.adapter.Updater;
import com.bradalio.touchbar.custom.ButtonLayout;
import com.bradalio.touchbar.custom.ExpandableButton;
import com.bradalio.touchbar.custom.GoogleButton;
import com.bradalio.touchbar.ui.ActivityMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Also serves as the click and long-click listener for the music dock: the previous, play/pause
 * and next images and the player icon route here, while the buttons on the other docks route to
 * ViewPagerAdapter.
 */
public class TouchBarService extends AccessibilityService implements View.OnClickListener, View.OnLongClickListener {

    Vibrator vibrator;
    WindowManager windowManager;
    /**
     * Each page view is inflated only when setDocks builds its dock, so any of these but touchBar
     * may stay null for the life of the service.
     */
    View touchBar, primaryView, secondaryView, terziaryView, musicView, widgetView, appView;
    LayoutInflater inflater;
    SharedPreferences preferences;
    Context context;
    PackageManager packageManager;
    AudioManager audioManager;
    WifiStateReceiver wifiStateReceiver;
    BluetoothStateReceiver bluetoothStateReceiver;
    RingerModeReceiver ringerModeReceiver;
    MusicPlayerReceiver musicPlayerReceiver;
    IntentFilter wifiFilter, bluetoothFilter, ringerFilter, musicFilter;
    SharedPreferences.Editor editor;
    LinearLayout.LayoutParams buttonLayoutParams, dockParams;
    WindowManager.LayoutParams params;
    /**
     * expanded starts true in addTouchBar and flips on each collapse or expand. typingDetected is
     * true only between revealEditText and closeGoogle. The visibility flags are read once from
     * preferences before any dock is built.
     */
    boolean flashlightOn, typingDetected, expanded, primaryVisibility, secondaryVisibility, terziaryVisibility, musicVisibility, widgetVisibility, appDetectorVisibility;
    boolean enableOnLockscreen, enableVibration;
    /**
     * movedX and movedY are set during a drag of the collapsed close button and make the releasing
     * ACTION_UP skip the expand and collapse toggle.
     */
    boolean leftHandBoolean, movedX, movedY;
    /**
     * autoRotation holds 1 when auto-rotate is on. It is cached, and the rotation click handler
     * trusts it, so it must be refreshed through setRotation. brightnessmode keeps its previous
     * value whenever tryBrightness fails to read the setting.
     */
    int autoRotation, brightnessmode;
    /**
     * brightnessLevel is the raw system value that the code treats as 0 to 255. streamMusic is a
     * cached music volume that setMedia and reveal refresh, and soundLevelObserver reads it
     * without re-querying the stream.
     */
    int brightnessLevel, streamMusic, streamMusicMax;
    LinearLayout primary, secondary, terziary, touchBarLayout;
    ViewPager dockPager;
    RecyclerView subDock;
    String[] split;
    /**
     * onScreenAppStored holds the package from the latest detection poll and is kept when a poll
     * finds nothing. dockPerApp and secondSubString are the stored per-app dock value and the page
     * tag taken from it.
     */
    String secondSubString, dockPerApp, onScreenAppStored;
    List<ResolveInfo> pkgAppsList;
    /**
     * Parallel arrays for the music player list: index i holds the label in entriesValues and the
     * package name in entryValues of the same receiver.
     */
    CharSequence[] entriesValues, entryValues;
    /**
     * updater polls the foreground app and musicUpdater polls the playback state. onDestroy stops
     * both.
     */
    Updater updater, musicUpdater;
    Drawable iconPlayer, iconDetected;
    /**
     * dock0 to dock5 hold the dock keys read from preferences "0" to "5", which set the page
     * order. The other strings hold the button key for each of the four slots of the three button
     * docks.
     */
    String dock0, dock1, dock2, dock3, dock4, dock5, primaryOne, primaryTwo, primaryThree, primaryFour, secondaryOne, secondaryTwo, secondaryThree, secondaryFour, terziaryOne, terziaryTwo, terziaryThree, terziaryFour;
    GoogleButton google;
    /**
     * Each field is reassigned whenever addPosition builds that key. If the same key fills two
     * slots, only the last button built is held, and updates reach that one.
     */
    ExpandableButton rotation, brightness, sound, wifi, bluetooth, appsSwitcher, phone, ring, camera, flashlight, whatsapp, airplane, data;
    ButtonLayout previous, playPause, next;
    ImageView closeButton, musicPlayerIcon, onScreenApp;
    Handler handler;
    AppWidgetManager appWidgetManager;
    AppWidgetHost appWidgetHost;
    ViewGroup widgetLayout;
    AppWidgetHostView appWidgetHostView;
    AppWidgetProviderInfo appWidgetProviderInfo;
    /**
     * appWidgetId is 0 when no widget has been stored. onPageScrolled then leaves the pager height
     * alone on the widget page.
     */
    int appWidgetId;
    String[] strings, stringsBlacklist;
    Set<String> stringSet, stringSetBlacklist;
    WifiManager wifiManager;
    BluetoothAdapter bluetoothAdapter;
    int backgroundColorKey;
    /**
     * touchBarHeight is 48dp in pixels. It serves as the collapsed window width, as the margin
     * that keeps the pager clear of the close button, and as the pager height on every page but
     * the widget page.
     */
    int touchBarHeight;
    int closeIconColorKey;
    String musicPlayer;
    /**
     * Name of the SharedPreferences file that both editor and preferences open.
     */
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    /**
     * Assigned only on the pre-O path of onStartCommand. The O and later path builds a local
     * notification that shadows it.
     */
    Notification notification;
    // Camera kept open while the torch is on, so it can be released later
    Camera flashCamera;
    // Puts back the bar that the camera button took away, once the camera app lets the camera go
    CameraManager.AvailabilityCallback cameraAvailabilityCallback = new CameraManager.AvailabilityCallback() {
        // Fires for any camera that becomes available. The getParent check limits re-attachment to
        // the times the overlay is detached, so repeated callbacks for several cameras attach it
        // once.
        @Override
        public void onCameraAvailable(String cameraId) {
            if (touchBar.getParent() == null) {
                dockPager.setVisibility(View.VISIBLE);
                windowManager.addView(touchBar, params);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // appWidgetHost exists only after setWidgetDock has run, so onStart, which starts widget
        // listening, is skipped when the widget dock is hidden.
        if (appWidgetHost != null) onStart(intent, startId);
        // From API 26 a notification needs a channel, so one is created with importance none to
        // keep the ongoing notice quiet. Creating a channel that already exists on later calls is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.bradalio.touchbar";
            String channelName = "TouchBar Service";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.DKGRAY);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("TouchBar is running in background!")
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // The two branches use ids 2 and 1. Each call to onStartCommand rebuilds and reposts
            // the notification.
            startForeground(2, notification);
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.app_name))
                    .setPriority(Notification.PRIORITY_MIN).build();
            startForeground(1, notification);
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // editor and preferences both open TOUCHBAR_PREFERENCES, so values written through the
        // editor are the ones the docks read.
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();

        // All setup, including attaching the overlay, happens at creation rather than when the
        // accessibility service connects.
        startContentAndReceiver();
    }

    /**
     * Registers the system observers and receivers, caches the managers, and then builds the bar.
     * The observers are registered before any button exists, so their onChange bodies rely on try
     * blocks to absorb the null button fields until the docks are built.
     */
    private void startContentAndReceiver() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        autoRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, brightnessObserver);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessLevelObserver);
        // soundObserver and soundLevelObserver watch the whole Settings.System tree with
        // descendants, so they run on any change in that tree, not only on volume changes.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
        ringerModeReceiver = new RingerModeReceiver();
        ringerFilter = new IntentFilter();
        ringerFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        ringerFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        ringerFilter.addAction(AudioManager.EXTRA_RINGER_MODE);
        // The ringer receiver is live from the start. The ring button unregisters it while its
        // slider is open and registers it again on close, so the two calls must stay paired.
        context.registerReceiver(ringerModeReceiver, ringerFilter);
        // ringLevelObserver watches the same whole tree and re-reads the ring volume on each
        // change.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, ringLevelObserver);
        musicPlayerReceiver = new MusicPlayerReceiver();
        musicFilter = new IntentFilter();
        musicFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        musicFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Each matching broadcast restarts the play/pause polling in MusicPlayerReceiver.
        registerReceiver(musicPlayerReceiver, musicFilter);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        packageManager = getPackageManager();
        // preferences and inflater must be set before addTouchBar, which reads both throughout.
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Runs last, because it needs windowManager, packageManager, preferences and inflater, and
        // it attaches the window itself.
        addTouchBar(inflater);
    }

    private void addTouchBar(LayoutInflater inflater) {
        // Inflated with no parent, because the view is attached to the window manager and not to a
        // view hierarchy.
        touchBar = inflater.inflate(R.layout.touch_bar, null);
        // ACTION_OUTSIDE arrives because the window carries FLAG_WATCH_OUTSIDE_TOUCH. A touch
        // anywhere else on screen collapses an expanded bar the same way a tap on the close button
        // does. Touches on a collapsed bar change nothing.
        touchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    if (expanded) {
                        expanded ^= true;
                        closeSubDock();
                        // Animates the bar layout from its current width down to 0 over 500 ms,
                        // while the close icon turns to 225 degrees.
                        collapseWidth(touchBarLayout, 500, 0);
                        closeButton.animate().rotation(225).setDuration(500);
                        handler = new Handler();
                        // The window is narrowed only after the 500 ms animation, so the shrinking
                        // layout stays visible. Narrowing first would clip it at once. The window
                        // ends touchBarHeight wide, and gravity pins it to the handed bottom
                        // corner.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                params.width = touchBarHeight;
                                if (leftHandBoolean) {
                                    params.gravity = Gravity.START | Gravity.BOTTOM;
                                } else {
                                    params.gravity = Gravity.END | Gravity.BOTTOM;
                                }
                                // Skips the update when the overlay is detached, for example while
                                // the camera button has removed it, since updateViewLayout needs
                                // an attached view.
                                if (touchBar.getWindowToken() != null) {
                                    windowManager.updateViewLayout(touchBar, params);
                                }
                            }
                        };
                        handler.postDelayed(runnable, 500);
                    }
                }
                // Every touch on the bar window is consumed here, whatever its action.
                return true;
            }
        });
        subDock = touchBar.findViewById(R.id.sub_dock);
        // The stored color, or colorPrimary by default, paints both the bar and the sub-dock so
        // the two read as one strip.
        backgroundColorKey = preferences.getInt(getResources().getString(R.string.background_color_key), getResources().getColor(R.color.colorPrimary));
        touchBarLayout = touchBar.findViewById(R.id.touchbar_layout);
        touchBarLayout.setBackgroundColor(backgroundColorKey);
        subDock.setBackgroundColor(backgroundColorKey);
        touchBarHeight = (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics());
        // The bar starts expanded, because the window is attached at MATCH_PARENT width and is
        // never collapsed at startup.
        expanded = true;
        // Left-hand mode is the default. It sets the close button side, the pager margin side, the
        // window gravity and the sign of horizontal drags.
        leftHandBoolean = preferences.getBoolean(getResources().getString(R.string.left_hand_key), true);
        closeIconColorKey = preferences.getInt(getResources().getString(R.string.open_close_icon_color_key), getResources().getColor(R.color.gray));
        closeButton = touchBar.findViewById(R.id.close_button);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        if (leftHandBoolean) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        closeButton.setLayoutParams(layoutParams);
        // MULTIPLY tints the icon with the stored color, gray by default.
        closeButton.setColorFilter(closeIconColorKey, PorterDuff.Mode.MULTIPLY);
        // Handles taps and drags on the close button. The four fields keep the window offset and
        // the raw finger position from ACTION_DOWN, so each move is measured from the press and
        // not from the last move.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The optional vibration fires on every press, whether the gesture turns
                        // into a tap or a drag.
                        enableVibration();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        movedX = movedY = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release counts as a tap only if the finger did not travel more than 5
                        // px on either axis. Each press clears the flags, and ACTION_MOVE sets them
                        // while collapsed.
                        if (movedX || movedY) {
                            break;
                        }
                        // Collapsing runs the same steps as an outside touch: close the sub-dock,
                        // shrink the layout, turn the icon, and narrow the window after 500 ms.
                        if (expanded) {
                            expanded ^= true;
                            closeSubDock();
                            collapseWidth(touchBarLayout, 500, 0);
                            closeButton.animate().rotation(225).setDuration(500);
                            handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    params.width = touchBarHeight;
                                    if (leftHandBoolean) {
                                        params.gravity = Gravity.START | Gravity.BOTTOM;
                                    } else {
                                        params.gravity = Gravity.END | Gravity.BOTTOM;
                                    }
                                    if (touchBar.getWindowToken() != null) {
                                        windowManager.updateViewLayout(touchBar, params);
                                    }
                                }
                            };
                            handler.postDelayed(runnable, 500);
                        } else {
                            // Expanding widens the window first to the stored "width", 0 if none
                            // was saved, and resets x and y to 0. A bar dragged while collapsed
                            // therefore snaps back to its corner before the layout grows into the
                            // wider window.
                            expanded ^= true;
                            params.width = preferences.getInt("width", 0);
                            if (leftHandBoolean) {
                                params.gravity = Gravity.START | Gravity.BOTTOM;
                            } else {
                                params.gravity = Gravity.END | Gravity.BOTTOM;
                            }
                            params.x = 0;
                            params.y = 0;
                            if (touchBar.getWindowToken() != null) {
                                windowManager.updateViewLayout(touchBar, params);
                            }
                            expandWidth(touchBarLayout, 500, preferences.getInt("width", 0));
                            closeButton.animate().rotation(0).setDuration(500);
                        }
                        break;
                    // Only a collapsed bar can be dragged. With bottom gravity y counts upward, so
                    // the raw y change is subtracted: a finger moved up 100 px from an initialY of
                    // 0 gives params.y 100. With END gravity x counts from the right edge, so a
                    // finger moved 30 px left gives params.x 30. In left-hand mode the change is
                    // added.
                    case MotionEvent.ACTION_MOVE:
                        if (!expanded) {
                            // The int cast truncates before the test, so a drift of 5.9 px becomes
                            // 5 and still counts as a tap, while 6 px marks a move. Each move
                            // event recomputes both flags from the press point.
                            movedX = ((int) (event.getRawX() - initialTouchX)) > 5 || ((int) (event.getRawX() - initialTouchX)) < -5;
                            movedY = ((int) (event.getRawY() - initialTouchY)) > 5 || ((int) (event.getRawY() - initialTouchY)) < -5;
                            if (leftHandBoolean) {
                                params.x = initialX + ((int) (event.getRawX() - initialTouchX));
                            } else {
                                params.x = initialX - ((int) (event.getRawX() - initialTouchX));
                            }
                            params.y = initialY - ((int) (event.getRawY() - initialTouchY));
                            if (touchBar.getWindowToken() != null) {
                                windowManager.updateViewLayout(touchBar, params);
                            }
                        }
                        break;
                }
                return true;
            }
        });
        // The adapter must exist before setDocks, because each dock builder adds its page to it.
        dockViewPagerAdapter = new ViewPagerAdapter();
        dockPager = touchBar.findViewById(R.id.dock_pager);
        // A limit of six on each side is more than six pages ever need, so every page stays
        // attached and keeps its buttons and listeners while the user swipes.
        dockPager.setOffscreenPageLimit(6);
        // The margin on the handed side keeps the pager clear of the close button, which is
        // aligned to that same side.
        dockParams = (LinearLayout.LayoutParams) dockPager.getLayoutParams();
        if (leftHandBoolean) {
            dockParams.leftMargin = touchBarHeight;
        } else {
            dockParams.rightMargin = touchBarHeight;
        }
        dockPager.setLayoutParams(dockParams);
        dockPager.setAdapter(dockViewPagerAdapter);
        // onPageScrolled fires many times during a swipe. Each call closes the sub-dock and sets
        // the pager height: the widget page takes the widget's minHeight, and every other page
        // takes touchBarHeight. The widget page is found by its tag, and when the widget dock is
        // hidden no page matches.
        dockPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                closeSubDock();
                if (dockViewPagerAdapter.getView(position) == dockPager.findViewWithTag(getResources().getString(R.string.widget))) {
                    if (appWidgetId != 0) {
                        dockParams.height = appWidgetProviderInfo.minHeight;
                        dockPager.setLayoutParams(dockParams);
                    }
                } else {
                    dockParams.height = touchBarHeight;
                    dockPager.setLayoutParams(dockParams);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each flag is stored under its dock key plus "_visibility" and defaults to true. They
        // must be read before setDocks, which checks them.
        primaryVisibility = preferences.getBoolean(getResources().getString(R.string.first_buttons_dock_key) + "_visibility", true);
        secondaryVisibility = preferences.getBoolean(getResources().getString(R.string.second_buttons_dock_key) + "_visibility", true);
        terziaryVisibility = preferences.getBoolean(getResources().getString(R.string.third_buttons_dock_key) + "_visibility", true);
        musicVisibility = preferences.getBoolean(getResources().getString(R.string.music_key) + "_visibility", true);
        widgetVisibility = preferences.getBoolean(getResources().getString(R.string.widget_key) + "_visibility", true);
        appDetectorVisibility = preferences.getBoolean(getResources().getString(R.string.app_detector_key) + "_visibility", true);
        // Preferences "0" to "5" give the page order. A hidden dock adds no page, so later pages
        // move up: with the second dock hidden, the defaults give primary at index 0, tertiary at
        // 1 and music at 2. A key stored in two slots builds that dock twice.
        dock0 = preferences.getString("0", getResources().getString(R.string.first_buttons_dock_key));
        setDocks(dock0);
        dock1 = preferences.getString("1", getResources().getString(R.string.second_buttons_dock_key));
        setDocks(dock1);
        dock2 = preferences.getString("2", getResources().getString(R.string.third_buttons_dock_key));
        setDocks(dock2);
        dock3 = preferences.getString("3", getResources().getString(R.string.music_key));
        setDocks(dock3);
        dock4 = preferences.getString("4", getResources().getString(R.string.widget_key));
        setDocks(dock4);
        dock5 = preferences.getString("5", getResources().getString(R.string.app_detector_key));
        setDocks(dock5);
        // One notify after all pages are added tells the pager how many pages there are.
        dockViewPagerAdapter.notifyDataSetChanged();
        // The window starts full width and not focusable, so key input goes to the app below until
        // a text field asks for focus. FLAG_LAYOUT_NO_LIMITS lets a drag push the collapsed bar
        // past the screen edges. The type is replaced in enableOnLockscreen.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        if (leftHandBoolean) {
            params.gravity = Gravity.START | Gravity.BOTTOM;
        } else {
            params.gravity = Gravity.END | Gravity.BOTTOM;
        }
        params.x = 0;
        params.y = 0;
        // Attaches the window, so it must come after params is complete.
        enableOnLockscreen();
    }

    /**
     * Chooses the window type and attaches the bar. Above API 25 the overlay type is the one used,
     * and the lockscreen preference is ignored. Below that it picks TYPE_SYSTEM_ERROR or
     * TYPE_PHONE. addView throws for a view that is already attached, so this runs only while the
     * bar is detached. The cached enableOnLockscreen flag is read again by both focus update
     * methods.
     */
    public void enableOnLockscreen() {
        enableOnLockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(touchBar, params);
        } else {
            if (enableOnLockscreen) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                windowManager.addView(touchBar, params);
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.addView(touchBar, params);
            }
        }
    }

    /**
     * Reads the preference on every call, so a change in settings applies from the next press.
     * When it is on, each press gives a 50 ms pulse.
     */
    public void enableVibration() {
        enableVibration = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);
        if (enableVibration) {
            vibrator.vibrate(50);
        }
    }

    /**
     * The first key that matches and whose dock is visible wins. A hidden dock or an unknown key
     * adds no page.
     */
    public void setDocks(String dock) {
        if (dock.equals(getResources().getString(R.string.first_buttons_dock_key)) && primaryVisibility) {
            setPrimaryDock();
        } else if (dock.equals(getResources().getString(R.string.second_buttons_dock_key)) && secondaryVisibility) {
            setSecondaryDock();
        } else if (dock.equals(getResources().getString(R.string.third_buttons_dock_key)) && terziaryVisibility) {
            setTerziaryDock();
        } else if (dock.equals(getResources().getString(R.string.music_key)) && musicVisibility) {
            setMusicDock();
        } else if (dock.equals(getResources().getString(R.string.widget_key)) && widgetVisibility) {
            setWidgetDock();
        } else if (dock.equals(getResources().getString(R.string.app_detector_key)) && appDetectorVisibility) {
            setAppDetection();
        }
    }

    /**
     * The page is added to the adapter before its buttons exist, which is fine since buttons only
     * go into the inner layout. The tag set here, not the preference key, is what the per-app dock
     * lookup searches for. removeAllViews drops any children from the layout XML, so addPosition
     * can insert slots 0 to 3 in order. Defaults: brightness, media, ringtone, google.
     */
    private void setPrimaryDock() {
        primaryView = inflater.inflate(R.layout.dock_layout_primary, null);
        primaryView.setTag(getResources().getString(R.string.first_buttons_dock));
        dockViewPagerAdapter.addView(primaryView);
        primary = primaryView.findViewById(R.id.dock_layout_primary);
        primaryOne = preferences.getString(getResources().getString(R.string.primary_one_key), "brightness");
        primaryTwo = preferences.getString(getResources().getString(R.string.primary_two_key), "media");
        primaryThree = preferences.getString(getResources().getString(R.string.primary_three_key), "ringtone");
        primaryFour = preferences.getString(getResources().getString(R.string.primary_four_key), "google");
        primary.removeAllViews();
        dockViewPagerAdapter.addPosition(primary, primaryOne, 0);
        dockViewPagerAdapter.addPosition(primary, primaryTwo, 1);
        dockViewPagerAdapter.addPosition(primary, primaryThree, 2);
        dockViewPagerAdapter.addPosition(primary, primaryFour, 3);
    }

    /**
     * Same pattern as the primary dock, with defaults wifi, data, airplane and bluetooth.
     */
    private void setSecondaryDock() {
        secondaryView = inflater.inflate(R.layout.dock_layout_secondary, null);
        secondaryView.setTag(getResources().getString(R.string.second_buttons_dock));
        dockViewPagerAdapter.addView(secondaryView);
        secondary = secondaryView.findViewById(R.id.dock_layout_secondary);
        secondaryOne = preferences.getString(getResources().getString(R.string.secondary_one_key), "wifi");
        secondaryTwo = preferences.getString(getResources().getString(R.string.secondary_two_key), "data");
        secondaryThree = preferences.getString(getResources().getString(R.string.secondary_three_key), "airplane");
        secondaryFour = preferences.getString(getResources().getString(R.string.secondary_four_key), "bluetooth");
        secondary.removeAllViews();
        dockViewPagerAdapter.addPosition(secondary, secondaryOne, 0);
        dockViewPagerAdapter.addPosition(secondary, secondaryTwo, 1);
        dockViewPagerAdapter.addPosition(secondary, secondaryThree, 2);
        dockViewPagerAdapter.addPosition(secondary, secondaryFour, 3);
    }

    /**
     * Same pattern, with defaults appsSwitcher, whatsapp, rotation and camera.
     */
    private void setTerziaryDock() {
        terziaryView = inflater.inflate(R.layout.dock_layout_terziary, null);
        terziaryView.setTag(getResources().getString(R.string.third_buttons_dock));
        dockViewPagerAdapter.addView(terziaryView);
        terziary = terziaryView.findViewById(R.id.dock_layout_terziary);
        terziaryOne = preferences.getString(getResources().getString(R.string.terziary_one_key), "appsSwitcher");
        terziaryTwo = preferences.getString(getResources().getString(R.string.terziary_two_key), "whatsapp");
        terziaryThree = preferences.getString(getResources().getString(R.string.terziary_three_key), "rotation");
        terziaryFour = preferences.getString(getResources().getString(R.string.terziary_four_key), "camera");
        terziary.removeAllViews();
        dockViewPagerAdapter.addPosition(terziary, terziaryOne, 0);
        dockViewPagerAdapter.addPosition(terziary, terziaryTwo, 1);
        dockViewPagerAdapter.addPosition(terziary, terziaryThree, 2);
        dockViewPagerAdapter.addPosition(terziary, terziaryFour, 3);
    }

    /**
     * A stored player package shows that app's icon. With none stored, a generic music icon is
     * shown. The three control images are tagged so onClick can dispatch by tag. Play/pause starts
     * on the play icon until MusicPlayerReceiver polling redraws it.
     */
    private void setMusicDock() {
        musicView = inflater.inflate(R.layout.dock_layout_music, null);
        musicView.setTag(getResources().getString(R.string.music));
        dockViewPagerAdapter.addView(musicView);
        musicPlayer = preferences.getString(getResources().getString(R.string.music_player_key), null);
        musicPlayerIcon = musicView.findViewById(R.id.music_player_icon);
        musicPlayerIcon.setOnClickListener(this);
        musicPlayerIcon.setOnLongClickListener(this);
        if (musicPlayer != null) {
            setMusicIcon();
        } else {
            musicPlayerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
        }
        previous = musicView.findViewById(R.id.previous);
        previous.setDrawable(getResources().getDrawable(R.drawable.ic_previous));
        previous.getImageView().setTag("previous");
        previous.getImageView().setOnClickListener(this);
        playPause = musicView.findViewById(R.id.pause);
        playPause.setDrawable(getResources().getDrawable(R.drawable.ic_play));
        playPause.getImageView().setTag("play_pause");
        playPause.getImageView().setOnClickListener(this);
        next = musicView.findViewById(R.id.next);
        next.setDrawable(getResources().getDrawable(R.drawable.ic_next));
        next.getImageView().setTag("next");
        next.getImageView().setOnClickListener(this);
    }

    /**
     * The widget id comes from preferences, 0 by default. Any failure to build the host view is
     * swallowed and leaves the page empty. Listening for widget updates starts only in onStart,
     * which onStartCommand calls once this host exists.
     */
    private void setWidgetDock() {
        widgetView = inflater.inflate(R.layout.dock_layout_widget, null);
        widgetView.setTag(getResources().getString(R.string.widget));
        dockViewPagerAdapter.addView(widgetView);
        widgetLayout = widgetView.findViewById(R.id.widget_layout);
        appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
        appWidgetId = preferences.getInt(getResources().getString(R.string.widget_dock_key), 0);
        appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        try {
            appWidgetHostView = appWidgetHost.createView(this, appWidgetId, appWidgetProviderInfo);
            appWidgetHostView.setAppWidget(appWidgetId, appWidgetProviderInfo);
            widgetLayout.addView(appWidgetHostView);
        } catch (Exception ignored) {
        }
    }

    private void setAppDetection() {
        appView = inflater.inflate(R.layout.dock_layout_app_detector, null);
        appView.setTag(getResources().getString(R.string.app_detector));
        dockViewPagerAdapter.addView(appView);
        onScreenApp = appView.findViewById(R.id.on_screen_app);
        // Periodically detects the foreground app, hides the dock for blacklisted apps
        // and switches to the dock assigned to that app
        updater = new Updater(new Runnable() {
            @Override
            public void run() {
                // From Lollipop the foreground app is taken as the most recently used package in
                // usage stats over the last 1,000,000 ms, about 16.7 minutes. Older versions take
                // the first running process name instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                    long time = System.currentTimeMillis();
                    List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
                    if (usageStatsList != null && usageStatsList.size() > 0) {
                        // The TreeMap is keyed by last-used time, so lastKey gives the newest
                        // entry. When two packages share a time, the later one in the list
                        // replaces the earlier.
                        SortedMap<Long, UsageStats> usageStatsMap = new TreeMap<>();
                        for (UsageStats usageStats : usageStatsList) {
                            usageStatsMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                        if (!usageStatsMap.isEmpty()) {
                            onScreenAppStored = Objects.requireNonNull(usageStatsMap.get(usageStatsMap.lastKey())).getPackageName();
                        }
                    }
                } else {
                    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = mActivityManager.getRunningAppProcesses();
                    onScreenAppStored = runningAppProcessInfo.get(0).processName;
                }
                // A null package, which is possible before the first successful poll, skips both
                // the blacklist and the per-app dock steps.
                if (onScreenAppStored != null) {
                    try {
                        iconDetected = getPackageManager().getApplicationIcon(onScreenAppStored);
                        onScreenApp.setImageDrawable(iconDetected);
                        // If the blacklist preference is absent, toArray throws. The catch absorbs
                        // it and skips the hide and show step, but the per-app dock step after the
                        // catch still runs. An empty set leaves the pager's visibility unchanged.
                        stringSetBlacklist = preferences.getStringSet(getResources().getString(R.string.blacklist_key), null);
                        stringsBlacklist = stringSetBlacklist.toArray(new String[0]);
                        if (stringSetBlacklist.size() > 0) {
                            // Matching is by substring, so a blacklist entry "abc" hides the dock
                            // for any package whose name contains "abc".
                            if (stringContainsItemFromList(onScreenAppStored, stringsBlacklist)) {
                                if (dockPager.getVisibility() == View.VISIBLE) {
                                    dockPager.setVisibility(View.GONE);
                                }
                            } else {
                                dockPager.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // The per-app key is the dock_per_app_key string plus the package name. The
                    // value must contain an "@", because split[1] is read without a check: "x@tag"
                    // selects the page tagged "tag".
                    dockPerApp = preferences.getString(getResources().getString(R.string.dock_per_app_key) + onScreenAppStored, null);
                    if (dockPerApp != null) {
                        split = dockPerApp.split("@");
                        secondSubString = split[1];
                        // This runs on every poll, so while the assigned app stays in front the
                        // pager keeps scrolling back to its page. A tag that matches no page gives
                        // POSITION_NONE from getItemPosition.
                        dockPager.setCurrentItem(dockViewPagerAdapter.getItemPosition(dockPager.findViewWithTag(secondSubString)), true);
                    }
                }
            }
        });
        // Polling starts as soon as the page is built, and onDestroy stops it.
        updater.startUpdates();
    }

    /**
     * Returns true on the first item that occurs anywhere inside inputStr. An empty array returns
     * false.
     */
    public static boolean stringContainsItemFromList(String inputStr, String[] items) {
        for (String item : items) {
            if (inputStr.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Animates the view's layout width from its last measured width to targetWidth with
     * deceleration, for example 0 to 600 px over 500 ms. The view is made visible first so the
     * growth can be seen.
     */
    public static void expandWidth(final View view, int duration, int targetWidth) {
        int prevWidth = view.getWidth();
        view.setVisibility(View.VISIBLE);
        ValueAnimator mAnimator = ValueAnimator.ofInt(prevWidth, targetWidth);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                view.getLayoutParams().width = val;
                view.requestLayout();
            }
        });
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(duration);
        mAnimator.start();
    }

    /**
     * Same width animation in the other direction. Visibility is left alone, so at 0 the view
     * stays VISIBLE with no width.
     */
    public static void collapseWidth(final View v, int duration, int targetWidth) {
        int prevWidth = v.getWidth();
        ValueAnimator mAnimator = ValueAnimator.ofInt(prevWidth, targetWidth);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                v.getLayoutParams().width = val;
                v.requestLayout();
            }
        });
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(duration);
        mAnimator.start();
    }

    /**
     * Hides the sub-dock and puts back the icons of the buttons that open it. If the apps switcher
     * was never built, the exception is swallowed, and the window update in the same try is
     * skipped too. Called on every page scroll and every collapse.
     */
    public void closeSubDock() {
        subDock.setVisibility(View.GONE);
        try {
            appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
            if (touchBar.getWindowToken() != null) {
                windowManager.updateViewLayout(touchBar, params);
            }
        } catch (Exception ignored) {
        }
        // Turns the music icon back from its open-state rotation and redraws the player icon, or
        // the generic icon when no player is stored.
        if (musicPlayerIcon != null) {
            musicPlayerIcon.animate().rotation(0);
            if (musicPlayer != null) {
                setMusicIcon();
            } else {
                musicPlayerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
            }
        }
    }

    /**
     * An uninstalled or unknown package throws inside getApplicationIcon, and the icon keeps
     * whatever it showed before.
     */
    public void setMusicIcon() {
        try {
            iconPlayer = packageManager.getApplicationIcon(musicPlayer);
            musicPlayerIcon.setImageDrawable(iconPlayer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each broadcast starts an Updater that polls isMusicActive and switches the play/pause icon.
     * The one that an earlier broadcast started is stopped first.
     */
    class MusicPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshed on each broadcast. The polling runnable captures the field and not a copy,
            // so it always uses the newest manager.
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (musicUpdater != null) musicUpdater.stopUpdates();
            musicUpdater = new Updater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // playPause is null when the music dock is hidden. The runnable then draws
                        // nothing, though polling still runs.
                        if (playPause != null) {
                            if (audioManager.isMusicActive()) {
                                playPause.setDrawable(getResources().getDrawable(R.drawable.ic_pause));
                            } else {
                                playPause.setDrawable(getResources().getDrawable(R.drawable.ic_play));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            musicUpdater.startUpdates();
        }
    }

    /**
     * Media keys go to the stored player package, or to a fixed fallback package when none is
     * stored. The player icon check sits outside the try, so it still runs if the tag comparison
     * throws for a view with no tag.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getTag().equals("previous")) {
                if (musicPlayer != null) {
                    controlMusic(musicPlayer, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                } else {
                    controlMusic("com.google.android.music", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }
            } else if (v.getTag().equals("play_pause")) {
                if (musicPlayer != null) {
                    controlMusic(musicPlayer, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                } else {
                    controlMusic("com.google.android.music", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                }
            } else if (v.getTag().equals("next")) {
                if (musicPlayer != null) {
                    controlMusic(musicPlayer, KeyEvent.KEYCODE_MEDIA_NEXT);
                } else {
                    controlMusic("com.google.android.music", KeyEvent.KEYCODE_MEDIA_NEXT);
                }
            }
        } catch (Exception ignored) {
        }
        if (v.getId() == R.id.music_player_icon) {
            // A tap on the player icon closes an open sub-dock. Otherwise it launches the stored
            // player.
            if (subDock.getVisibility() == View.VISIBLE) {
                closeSubDock();
            } else {
                Intent playerIntent = musicPlayer == null ? null : packageManager.getLaunchIntentForPackage(musicPlayer);
                if (playerIntent != null) {
                    // With no player chosen, or one that is no longer installed, tapping the icon
                    // does nothing unless the sub-dock is open.
                    startActivity(playerIntent);
                }
            }
        }
    }

    /**
     * A long press opens the sub-dock with every app that receives ACTION_MEDIA_BUTTON. The list
     * is sorted by display name, and labels and package names go in the same order. Returning true
     * consumes the press, so no click follows it. While the sub-dock is open a long press does
     * nothing.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.music_player_icon) {
            if (subDock.getVisibility() == View.GONE) {
                pkgAppsList = packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
                entriesValues = new CharSequence[pkgAppsList.size()];
                entryValues = new CharSequence[pkgAppsList.size()];
                Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(packageManager));
                try {
                    int i = 0;
                    for (ResolveInfo resolveInfo : pkgAppsList) {
                        entriesValues[i] = resolveInfo.loadLabel(packageManager);
                        entryValues[i] = resolveInfo.activityInfo.packageName;
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                subDock.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                subDock.setAdapter(new MusicPlayersAdapter(context, entriesValues, entryValues));
                subDock.setVisibility(View.VISIBLE);
                if (touchBar.getWindowToken() != null) {
                    windowManager.updateViewLayout(touchBar, params);
                }
                // The icon becomes the denied mark and spins 360 degrees in 360 ms. closeSubDock
                // later turns it back to 0 and restores the player icon.
                musicPlayerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_denied));
                musicPlayerIcon.animate().rotation(360).setDuration(360);
            }
        }
        return true;
    }

    /**
     * Maps each starred contact's display name to the URI string of a view intent for that contact
     * id. Two starred contacts with the same name leave one entry, the later row.
     */
    public Map getFavoriteContacts() {
        Map<String, String> mapLookupContacts = new HashMap<>();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED};
        String selection = ContactsContract.Contacts.STARRED + "='1'";
        Cursor cursor = getContentResolver().query(uri, projection, selection, null, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
            shortcutIntent.setData(lookupUri);
            String shortcutUri = shortcutIntent.toUri(0);
            mapLookupContacts.put(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), shortcutUri);
        }
        cursor.close();
        return mapLookupContacts;
    }

    /**
     * Hides every child of the row except the one at current. The equal weights then hand the
     * whole row to the opened button, since GONE children take no space.
     */
    public void hideViews(LinearLayout linearLayout, int current) {
        int children = linearLayout.getChildCount();
        for (int i = 0; i < children; i++) {
            if (i != current) {
                linearLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inverse of hideViews: every child but current becomes visible again, including any that were
     * hidden for other reasons.
     */
    public void showViews(LinearLayout linearLayout, int current) {
        int children = linearLayout.getChildCount();
        for (int i = 0; i < children; i++) {
            if (i != current) {
                linearLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * getInt without a default throws when the setting is missing. The catch keeps the previous
     * cached mode, 0 before the first successful read.
     */
    public void tryBrightness() {
        try {
            brightnessmode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same pattern for the level. A failed read leaves the last cached value.
     */
    public void tryBrightnessLevel() {
        try {
            brightnessLevel = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Both setters take the adapter or manager state at call time and only draw. The state
     * receivers call them after each change.
     */
    public void setWifi() {
        if (wifiManager.isWifiEnabled()) {
            wifi.setDrawable(getResources().getDrawable(R.drawable.ic_wifi));
        } else {
            wifi.setDrawable(getResources().getDrawable(R.drawable.ic_wifi_off));
        }
    }

    public void setBluetooth() {
        if (bluetoothAdapter.isEnabled()) {
            bluetooth.setDrawable(getResources().getDrawable(R.drawable.ic_bluetooth));
        } else {
            bluetooth.setDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
        }
    }

    /**
     * Re-reads the setting, treating a missing one as 0, and updates the cache that the rotation
     * click handler uses to choose which way to toggle.
     */
    public void setRotation() {
        autoRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (autoRotation == 1) {
            rotation.setDrawable(getResources().getDrawable(R.drawable.ic_rotation));
        } else {
            rotation.setDrawable(getResources().getDrawable(R.drawable.ic_rotation_off));
        }
    }

    /**
     * Manual levels run 0 to 255, and the cuts are 114.75 (45%) and 229.5 (90%). Level 100 shows low, 200 shows medium and 240 shows high.
     */
    public void setBrightness() {
        tryBrightness();
        // A mode that is neither automatic nor manual leaves the icon as it was.
        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            brightness.setDrawable(getResources().getDrawable(R.drawable.ic_adaptive));
        }
        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            tryBrightnessLevel();
            if (brightnessLevel >= 0 && brightnessLevel <= 114.75f) {
                brightness.setDrawable(getResources().getDrawable(R.drawable.ic_brightness_low));
            } else if (brightnessLevel > 114.75f && brightnessLevel <= 229.5f) {
                brightness.setDrawable(getResources().getDrawable(R.drawable.ic_brightness_med));
            } else if (brightnessLevel > 229.5f) {
                brightness.setDrawable(getResources().getDrawable(R.drawable.ic_brightness));
            }
        }
    }

    /**
     * The cuts are relative to the stream maximum. With a maximum of 15 the limits are 7.5 and
     * 13.5: 0 shows mute, 1 to 7 low, 8 to 13 medium, and 14 or 15 high.
     */
    public void setMedia() {
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamMusicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (streamMusic == 0) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_mute));
        } else if (streamMusic > 0 && streamMusic <= (0.5f * streamMusicMax)) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_low));
        } else if (streamMusic > (0.5f * streamMusicMax) && streamMusic <= (0.9f * streamMusicMax)) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_med));
        } else if (streamMusic > (0.9f * streamMusicMax)) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_volume));
        }
    }

    /**
     * Normal, vibrate and silent each get their own icon. The getImageView check uses ring, so it
     * throws when the ring button was never built, and the callers catch that.
     */
    public void setRingtone() {
        if (ring.getImageView() != null) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                ring.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                ring.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                ring.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_silent));
            }
        }
    }

    /**
     * Built at field initialization with a Handler on the creating thread's looper, so onChange
     * runs on that looper. The try absorbs the null rotation field when no rotation button exists.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (rotation.getImageView() != null) {
                    setRotation();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Refreshes the brightness icon on a mode change. It is unregistered while the brightness
     * slider is open, so it cannot replace the back icon.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (brightness.getImageView() != null) {
                    setBrightness();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Keeps an open slider in step with the system level, then redraws the icon. The cuts here are
     * 127.5 and 229.5, so level 120 shows low, 200 medium and 240 high.
     */
    private ContentObserver brightnessLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (brightness.getSeekBar() != null) {
                    brightness.getSeekBar().setMax(255);
                    tryBrightnessLevel();
                    brightness.getSeekBar().setProgress(brightnessLevel);
                }
                if (brightness.getImageView() != null) {
                    tryBrightnessLevel();
                    if (brightnessLevel >= 0 && brightnessLevel <= (0.5f * 255)) {
                        brightness.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness_low));
                    } else if (brightnessLevel > (0.5f * 255) && brightnessLevel <= (0.9f * 255)) {
                        brightness.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness_med));
                    } else if (brightnessLevel > (0.9f * 255)) {
                        brightness.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Runs on any Settings.System change and redraws the volume icon from a fresh read of the
     * stream.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (sound.getImageView() != null) {
                    setMedia();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Sets the slider from the cached streamMusic rather than from the stream, so the slider is
     * only as fresh as the last setMedia or reveal call.
     */
    private ContentObserver soundLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (sound.getSeekBar() != null) {
                    sound.getSeekBar().setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    sound.getSeekBar().setProgress(streamMusic);
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Reads both the maximum and the current ring volume live on each change.
     */
    private ContentObserver ringLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (ring.getSeekBar() != null) {
                    ring.getSeekBar().setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                    ring.getSeekBar().setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Redraws the ringer icon after a mode change broadcast. Failures, such as a missing ring
     * button, are swallowed.
     */
    class RingerModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setRingtone();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens a button's slider panel. It swaps in the back icon, turns off long clicks so a held
     * press cannot fire the button's other action, and grows the seek bar from zero width in 100
     * ms. Each case then sets the option icon, the slider range and the listeners.
     */
    public void reveal(String widget, final ImageView imageView, final SeekBar seekBar, final ImageView iVoption) {
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        imageView.setLongClickable(false);
        iVoption.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1);
        scaleAnimation.setDuration(100);
        seekBar.startAnimation(scaleAnimation);
        switch (widget) {
            case "brightness":
                tryBrightness();
                // The option icon shows the mode a tap will switch to. In automatic mode the
                // slider is disabled, since a manual level would not apply.
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_adaptive));
                    seekBar.setEnabled(true);
                }
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                    seekBar.setEnabled(false);
                }
                iVoption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // brightnessmode is read once and not updated between the two tests, so
                        // exactly one branch runs per tap: manual becomes automatic, and the
                        // second test still sees the old manual value.
                        tryBrightness();
                        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                            iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            seekBar.setEnabled(false);
                        }
                        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_adaptive));
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                            seekBar.setEnabled(true);
                        }
                    }
                });
                seekBar.setMax(255);
                tryBrightnessLevel();
                // The progress is set before the listener is attached. Otherwise this first sync
                // would be written straight back to the setting.
                seekBar.setProgress(brightnessLevel);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every change, whether from the user or from code, is written at once as
                        // the system brightness.
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                break;
            case "sound":
                iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_mute));
                iVoption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mutes the music stream, then moves the slider to 0, which makes the
                        // slider listener write 0 a second time.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_VIBRATE);
                        seekBar.setProgress(0);
                    }
                });
                seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                seekBar.setProgress(streamMusic);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_VIBRATE);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                break;
            case "ring":
                // In vibrate mode the slider shows 0 but stays enabled. In silent mode it is
                // disabled. The option icon shows the next state.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_dnd));
                    seekBar.setEnabled(true);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_dnd));
                    seekBar.setProgress(0);
                    seekBar.setEnabled(true);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
                    seekBar.setEnabled(false);
                }
                iVoption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Normal and vibrate both go to silent, and silent goes to normal, so
                        // vibrate can be reached only through the ring button's long press.
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            seekBar.setEnabled(false);
                        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            seekBar.setEnabled(false);
                        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                            iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_dnd));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            seekBar.setEnabled(true);
                        }
                    }
                });
                seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                // Only normal mode loads the live ring volume. Otherwise the slider keeps the 0
                // set above or its last position.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_VIBRATE);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Opens a text panel. The window is made focusable first so a keyboard can attach, and the
     * button's tag decides between the search and the send behaviour. typingDetected stays true
     * until closeGoogle clears it.
     */
    public void revealEditText(final LinearLayout linearLayout, final int current, final ImageView imageView, final EditText editText, final ImageView iVoption) {
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        imageView.setLongClickable(false);
        editText.setVisibility(View.VISIBLE);
        iVoption.setVisibility(View.VISIBLE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1);
        scaleAnimation.setDuration(100);
        editText.startAnimation(scaleAnimation);
        updateFocusableWindow();
        typingDetected = true;
        if (imageView.getTag().equals("google")) {
            iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_google));
            iVoption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    // The option icon starts a web search with an empty query, without reading the
                    // text field.
                    intent.putExtra(SearchManager.QUERY, "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            editText.setHint(getResources().getString(R.string.search));
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView edtSeatch, int actionId, KeyEvent event) {
                    // After the search is sent, the window goes back to non-focusable and the
                    // button row is restored. Any other action does the same on an empty field,
                    // and every action is consumed by the final return true.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, editText.getText().toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        updateNoFocusableWindow();
                        closeGoogle(imageView, editText, iVoption);
                        showViews(linearLayout, current);
                        return true;
                    } else if (edtSeatch.getText().toString().equals("")) {
                        updateNoFocusableWindow();
                        closeGoogle(imageView, editText, iVoption);
                        showViews(linearLayout, current);
                    }
                    return true;
                }
            });
        } else if (imageView.getTag().equals("whatsapp")) {
            iVoption.setImageDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
            iVoption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getLaunchIntentForPackage gives null when the package is not installed.
                        // startActivity then throws, and the catch swallows it.
                        startActivity(packageManager.getLaunchIntentForPackage("com.whatsapp"));
                    } catch (Exception ignored) {
                    }
                }
            });
            editText.setHint(getResources().getString(R.string.type_a_message));
            editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView edtSeatch, int actionId, KeyEvent event) {
                    // Send shares the typed text as plain text with the fixed package, then closes
                    // the panel the same way search does. Other actions close it only when the
                    // field is empty.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
                        waIntent.setType("text/plain");
                        waIntent.setPackage("com.whatsapp");
                        waIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(waIntent);
                        updateNoFocusableWindow();
                        closeGoogle(imageView, editText, iVoption);
                        showViews(linearLayout, current);
                        return true;
                    } else if (edtSeatch.getText().toString().equals("")) {
                        updateNoFocusableWindow();
                        closeGoogle(imageView, editText, iVoption);
                        showViews(linearLayout, current);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Re-runs the matching icon setter to replace the back icon, then hides the slider and the
     * option. The 10 ms shrink is cut short by the GONE that follows. Callers restore the sibling
     * buttons and re-register whatever they paused.
     */
    public void close(String widget, ImageView imageView, SeekBar seekBar, ImageView iVoption) {
        switch (widget) {
            case "brightness":
                setBrightness();
                break;
            case "sound":
                setMedia();
                break;
            case "ring":
                setRingtone();
                break;
            default:
                break;
        }
        imageView.setLongClickable(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 1);
        scaleAnimation.setDuration(10);
        seekBar.startAnimation(scaleAnimation);
        seekBar.setVisibility(View.GONE);
        iVoption.setVisibility(View.GONE);
    }

    /**
     * Builds fresh params without FLAG_NOT_FOCUSABLE, so the text field can take key input.
     * FLAG_NOT_TOUCH_MODAL still lets touches outside reach other windows. The local params shadow
     * the field and use plain bottom gravity, and the shared params object is left unchanged, so
     * the next update that uses it brings its flags back. The overlay must be attached, since
     * there is no token check.
     */
    public void updateFocusableWindow() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.updateViewLayout(touchBar, params);
        } else {
            if (enableOnLockscreen) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                windowManager.updateViewLayout(touchBar, params);
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.updateViewLayout(touchBar, params);
            }
        }
    }

    /**
     * Shared by the search and the whatsapp panels. It restores the icon by tag, clears the text,
     * hides the field and the option, and drops focus again.
     */
    public void closeGoogle(ImageView imageView, EditText editText, ImageView iVoption) {
        if (imageView.getTag().equals("google")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_google));
        } else if (imageView.getTag().equals("whatsapp")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
        }
        imageView.setLongClickable(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 1);
        scaleAnimation.setDuration(10);
        editText.setText(null);
        editText.startAnimation(scaleAnimation);
        editText.setVisibility(View.GONE);
        iVoption.setVisibility(View.GONE);
        updateNoFocusableWindow();
        typingDetected = false;
    }

    /**
     * Counterpart of updateFocusableWindow, with FLAG_NOT_FOCUSABLE restored. It also leaves out
     * FLAG_LAYOUT_NO_LIMITS and uses plain bottom gravity, and it too needs the overlay attached.
     */
    public void updateNoFocusableWindow() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.updateViewLayout(touchBar, params);
        } else {
            if (enableOnLockscreen) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                windowManager.updateViewLayout(touchBar, params);
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.updateViewLayout(touchBar, params);
            }
        }
    }

    /**
     * Every accessibility event is ignored. The class uses only the service lifecycle.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Reached only through onStartCommand once a widget host exists. startListening lets hosted
     * widgets receive their updates.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        appWidgetHost.startListening();
    }

    /**
     * Redraws the wifi icon on each state change. It is registered only when a wifi button is
     * built.
     */
    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (wifi.getImageView() != null) {
                    setWifi();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Redraws the bluetooth icon on adapter state and connection changes. It is registered only
     * when a bluetooth button is built.
     */
    class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (bluetooth.getImageView() != null) {
                    setBluetooth();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Sends a media key press (down and up) to the given player package
    public void controlMusic(String packageName, int keycode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(packageName);
        // The intent object is reused: the second putExtra replaces the key event, so the down
        // press is sent before the up. Both go as ordered broadcasts to that package only.
        synchronized (this) {
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
            context.sendOrderedBroadcast(intent, null);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keycode));
            context.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * The overlay is removed only if still attached, since the camera button may already have
     * removed it. All unregistration shares one try, so the first call that throws skips
     * everything after it. The wifi and bluetooth receivers exist only with their buttons.
     */
    @Override
    public void onDestroy() {
        stopSelf();
        stopForeground(true);
        if (touchBar.getWindowToken() != null) {
            windowManager.removeView(touchBar);
        }
        if (updater != null) updater.stopUpdates();
        if (musicUpdater != null) musicUpdater.stopUpdates();
        ((CameraManager) getSystemService(CAMERA_SERVICE)).unregisterAvailabilityCallback(cameraAvailabilityCallback);
        try {
            if (wifiStateReceiver != null) unregisterReceiver(wifiStateReceiver);
            if (bluetoothStateReceiver != null) unregisterReceiver(bluetoothStateReceiver);
            unregisterReceiver(ringerModeReceiver);
            unregisterReceiver(musicPlayerReceiver);
            getContentResolver().unregisterContentObserver(rotationObserver);
            getContentResolver().unregisterContentObserver(brightnessObserver);
            getContentResolver().unregisterContentObserver(brightnessLevelObserver);
            getContentResolver().unregisterContentObserver(soundObserver);
            getContentResolver().unregisterContentObserver(soundLevelObserver);
            getContentResolver().unregisterContentObserver(ringLevelObserver);
            appWidgetHost.stopListening();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Holds the dock pages in a list in display order and hands the stored views to the pager
     * instead of building them. getItemPosition serves the pager after notifyDataSetChanged and
     * also serves the app detector's lookup of a page by tag.
     */
    private class ViewPagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnLongClickListener {
        private ArrayList<View> views = new ArrayList<>();

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Pages are their own keys, since instantiateItem returns the view itself.
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int index = views.indexOf(object);
            // A view not in the list, including the null from a failed tag lookup, gives
            // POSITION_NONE.
            return index == -1 ? POSITION_NONE : index;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        void addView(View view) {
            addView(view, views.size());
        }

        /**
         * Inserting at a position shifts the later pages one place right. The one-argument form
         * always appends.
         */
        void addView(View view, int position) {
            views.add(position, view);
        }

        View getView(int position) {
            return views.get(position);
        }

        /**
         * Builds the button for one slot key and inserts it at position in the row. Each call
         * makes new layout params: 40dp tall, 1dp side margins and weight 1, so visible buttons
         * share the row equally. The image tag set in each case drives the click and long-click
         * dispatch below. An unknown key adds nothing.
         */
        void addPosition(final LinearLayout linearLayout, final String dock, final int position) {
            buttonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) DimensionConverter.stringToDimension("40dp", getResources().getDisplayMetrics()));
            buttonLayoutParams.leftMargin = (int) DimensionConverter.stringToDimension("1dp", getResources().getDisplayMetrics());
            buttonLayoutParams.rightMargin = (int) DimensionConverter.stringToDimension("1dp", getResources().getDisplayMetrics());
            buttonLayoutParams.weight = 1;
            switch (dock) {
                case "brightness":
                    brightness = new ExpandableButton(context);
                    setBrightness();
                    brightness.setLayoutParams(buttonLayoutParams);
                    brightness.setGravity(Gravity.CENTER);
                    brightness.getImageView().setTag("brightness");
                    brightness.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening the slider unregisters both brightness observers, so a
                            // system change cannot replace the back icon while the slider is open.
                            // Closing registers them again after the icon has been restored.
                            if (brightness.getSeekBar().getVisibility() == View.VISIBLE) {
                                close("brightness", brightness.getImageView(), brightness.getSeekBar(), brightness.getOption());
                                showViews(linearLayout, position);
                                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, brightnessObserver);
                                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessLevelObserver);
                            } else {
                                reveal("brightness", brightness.getImageView(), brightness.getSeekBar(), brightness.getOption());
                                hideViews(linearLayout, position);
                                getContentResolver().unregisterContentObserver(brightnessObserver);
                                getContentResolver().unregisterContentObserver(brightnessLevelObserver);
                            }
                        }
                    });
                    brightness.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(brightness, position);
                    break;
                case "media":
                    sound = new ExpandableButton(context);
                    sound.setLayoutParams(buttonLayoutParams);
                    sound.setGravity(Gravity.CENTER);
                    sound.getImageView().setTag("sound");
                    setMedia();
                    sound.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same pause and resume of the volume observers as for brightness. On
                            // close they are registered again first, and setMedia then redraws the
                            // icon from the live volume.
                            if (sound.getSeekBar().getVisibility() == View.VISIBLE) {
                                getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
                                getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
                                close("sound", sound.getImageView(), sound.getSeekBar(), sound.getOption());
                                showViews(linearLayout, position);
                                setMedia();
                            } else {
                                getContentResolver().unregisterContentObserver(soundObserver);
                                getContentResolver().unregisterContentObserver(soundLevelObserver);
                                reveal("sound", sound.getImageView(), sound.getSeekBar(), sound.getOption());
                                hideViews(linearLayout, position);
                            }
                        }
                    });
                    sound.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(sound, position);
                    break;
                case "ringtone":
                    ring = new ExpandableButton(context);
                    setRingtone();
                    ring.setLayoutParams(buttonLayoutParams);
                    ring.setGravity(Gravity.CENTER);
                    ring.getImageView().setTag("ring");
                    ring.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ringer receiver is paused while the ring slider is open, so a
                            // mode change cannot swap the back icon, and it is registered again on
                            // close.
                            if (ring.getSeekBar().getVisibility() == View.VISIBLE) {
                                close("ring", ring.getImageView(), ring.getSeekBar(), ring.getOption());
                                showViews(linearLayout, position);
                                context.registerReceiver(ringerModeReceiver, ringerFilter);
                            } else {
                                reveal("ring", ring.getImageView(), ring.getSeekBar(), ring.getOption());
                                hideViews(linearLayout, position);
                                context.unregisterReceiver(ringerModeReceiver);
                            }
                        }
                    });
                    ring.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(ring, position);
                    break;
                case "google":
                    google = new GoogleButton(context);
                    google.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_google));
                    google.setLayoutParams(buttonLayoutParams);
                    google.setGravity(Gravity.CENTER);
                    google.getImageView().setTag("google");
                    google.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the search panel. Closing restores the sibling buttons, and
                            // opening hides them.
                            if (google.getEditText().getVisibility() == View.VISIBLE) {
                                closeGoogle(google.getImageView(), google.getEditText(), google.getOption());
                                showViews(linearLayout, position);
                            } else {
                                revealEditText(linearLayout, position, google.getImageView(), google.getEditText(), google.getOption());
                                hideViews(linearLayout, position);
                            }
                        }
                    });
                    google.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(google, position);
                    break;
                case "appsSwitcher":
                    appsSwitcher = new ExpandableButton(context);
                    appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
                    appsSwitcher.setLayoutParams(buttonLayoutParams);
                    appsSwitcher.setGravity(Gravity.CENTER);
                    appsSwitcher.getImageView().setTag("appsSwitcher");
                    appsSwitcher.getImageView().setOnClickListener(this);
                    appsSwitcher.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(appsSwitcher, position);
                    break;
                case "wifi":
                    wifi = new ExpandableButton(context);
                    setWifi();
                    wifi.setLayoutParams(buttonLayoutParams);
                    wifi.setGravity(Gravity.CENTER);
                    wifi.getImageView().setTag("wifi");
                    wifi.getImageView().setOnClickListener(this);
                    wifi.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(wifi, position);
                    // Registers a new receiver each time a wifi button is built. onDestroy
                    // unregisters the one held in the field.
                    wifiStateReceiver = new WifiStateReceiver();
                    wifiFilter = new IntentFilter();
                    wifiFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                    wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    context.registerReceiver(wifiStateReceiver, wifiFilter);
                    break;
                case "rotation":
                    rotation = new ExpandableButton(context);
                    setRotation();
                    rotation.setLayoutParams(buttonLayoutParams);
                    rotation.setGravity(Gravity.CENTER);
                    rotation.getImageView().setTag("rotation");
                    rotation.getImageView().setOnClickListener(this);
                    rotation.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(rotation, position);
                    // rotationObserver is registered again here on top of the registration made at
                    // startup.
                    getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
                    break;
                case "bluetooth":
                    bluetooth = new ExpandableButton(context);
                    setBluetooth();
                    bluetooth.setLayoutParams(buttonLayoutParams);
                    bluetooth.setGravity(Gravity.CENTER);
                    bluetooth.getImageView().setTag("bluetooth");
                    bluetooth.getImageView().setOnClickListener(this);
                    bluetooth.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(bluetooth, position);
                    bluetoothStateReceiver = new BluetoothStateReceiver();
                    bluetoothFilter = new IntentFilter();
                    bluetoothFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                    bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    context.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
                    break;
                case "camera":
                    camera = new ExpandableButton(context);
                    camera.setDrawable(getResources().getDrawable(R.drawable.ic_camera));
                    camera.setLayoutParams(buttonLayoutParams);
                    camera.setGravity(Gravity.CENTER);
                    camera.getImageView().setTag("camera");
                    camera.getImageView().setOnClickListener(this);
                    camera.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(camera, position);
                    ((CameraManager) getSystemService(CAMERA_SERVICE)).registerAvailabilityCallback(cameraAvailabilityCallback, null);
                    break;
                case "whatsapp":
                    whatsapp = new ExpandableButton(context);
                    whatsapp.setDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
                    whatsapp.setLayoutParams(buttonLayoutParams);
                    whatsapp.setGravity(Gravity.CENTER);
                    whatsapp.getImageView().setTag("whatsapp");
                    whatsapp.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (whatsapp.getEditText().getVisibility() == View.VISIBLE) {
                                closeGoogle(whatsapp.getImageView(), whatsapp.getEditText(), whatsapp.getOption());
                                showViews(linearLayout, position);
                            } else {
                                revealEditText(linearLayout, position, whatsapp.getImageView(), whatsapp.getEditText(), whatsapp.getOption());
                                hideViews(linearLayout, position);
                            }
                        }
                    });
                    whatsapp.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(whatsapp, position);
                    break;
                case "flashlight":
                    flashlight = new ExpandableButton(context);
                    flashlight.setDrawable(getResources().getDrawable(R.drawable.ic_flashlight_off));
                    flashlight.setLayoutParams(buttonLayoutParams);
                    flashlight.setGravity(Gravity.CENTER);
                    flashlight.getImageView().setTag("flashlight");
                    flashlight.getImageView().setOnClickListener(this);
                    flashlight.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(flashlight, position);
                    break;
                case "phone":
                    phone = new ExpandableButton(context);
                    phone.setDrawable(getResources().getDrawable(R.drawable.ic_phone));
                    phone.setLayoutParams(buttonLayoutParams);
                    phone.setGravity(Gravity.CENTER);
                    phone.getImageView().setTag("phone");
                    phone.getImageView().setOnClickListener(this);
                    phone.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(phone, position);
                    break;
                case "airplane":
                    airplane = new ExpandableButton(context);
                    airplane.setDrawable(getResources().getDrawable(R.drawable.ic_airplane));
                    airplane.setLayoutParams(buttonLayoutParams);
                    airplane.setGravity(Gravity.CENTER);
                    airplane.getImageView().setTag("airplane");
                    airplane.getImageView().setOnClickListener(this);
                    // Airplane and data get no long-click listener, unlike the other buttons.
                    linearLayout.addView(airplane, position);
                    break;
                case "data":
                    data = new ExpandableButton(context);
                    data.setDrawable(getResources().getDrawable(R.drawable.ic_data_on));
                    data.setLayoutParams(buttonLayoutParams);
                    data.setGravity(Gravity.CENTER);
                    data.getImageView().setTag("data");
                    data.getImageView().setOnClickListener(this);
                    linearLayout.addView(data, position);
                    break;
                default:
                    break;
            }
        }

        /**
         * Dispatches by tag. Everything sits in one try, so failures such as a missing preference
         * set, a refused toggle or a missing settings activity are dropped silently.
         */
        @Override
        public void onClick(View v) {
            try {
                if (v.getTag().equals("appsSwitcher")) {
                    if (subDock.getVisibility() == View.GONE) {
                        // The stored set of shortcuts is sorted in reverse case-insensitive order:
                        // "b", "A", "c" becomes "c", "b", "A". An empty set opens nothing, and an
                        // absent one throws into the catch.
                        stringSet = preferences.getStringSet(getResources().getString(R.string.apps_switcher_key), null);
                        strings = stringSet.toArray(new String[0]);
                        Arrays.sort(strings, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
                        if (stringSet.size() > 0) {
                            subDock.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                            subDock.setAdapter(new AppShortcutsAdapter(context, strings));
                            subDock.setVisibility(View.VISIBLE);
                            if (touchBar.getWindowToken() != null) {
                                windowManager.updateViewLayout(touchBar, params);
                            }
                            appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_denied));
                            appsSwitcher.getImageView().animate().rotation(360).setDuration(360);
                        }
                    } else {
                        subDock.setVisibility(View.GONE);
                        if (touchBar.getWindowToken() != null) {
                            windowManager.updateViewLayout(touchBar, params);
                        }
                        appsSwitcher.getImageView().animate().rotation(0);
                        appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
                    }
                } else if (v.getTag().equals("wifi")) {
                    // Only the toggle happens here. The icon changes later, when WifiStateReceiver
                    // sees the new state.
                    if (wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                    } else {
                        wifiManager.setWifiEnabled(true);
                    }
                } else if (v.getTag().equals("bluetooth")) {
                    // Likewise, the icon follows through BluetoothStateReceiver.
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    } else {
                        bluetoothAdapter.enable();
                    }
                } else if (v.getTag().equals("rotation")) {
                    // The direction comes from the cached autoRotation, which setRotation
                    // refreshes through rotationObserver.
                    if (autoRotation == 1) {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    } else {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    }
                } else if (v.getTag().equals("camera")) {
                    Intent camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    camera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(camera);
                    // The pager is hidden and the overlay removed so the camera app is not
                    // covered. This is why every other layout update checks the window token.
                    // cameraAvailabilityCallback puts them back when the camera is free again.
                    dockPager.setVisibility(View.GONE);
                    windowManager.removeView(touchBar);
                } else if (v.getTag().equals("flashlight")) {
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                    if (!flashlightOn) {
                        // Torch mode needs an open camera with a running preview. The instance
                        // stays in flashCamera until the next tap stops the preview and releases
                        // it. While it is held, other apps cannot open the camera. The flag and
                        // icon change only once the torch is lit.
                        flashCamera = Camera.open();
                        Camera.Parameters parameters = flashCamera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        flashCamera.setParameters(parameters);
                        flashCamera.startPreview();
                        flashlightOn = true;
                        flashlight.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_flashlight_on));
                    } else {
                        flashlightOn = false;
                        flashlight.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_flashlight_off));
                        if (flashCamera != null) {
                            flashCamera.stopPreview();
                            flashCamera.release();
                            flashCamera = null;
                        }
                    }
                } else if (v.getTag().equals("phone")) {
                    // Opens the sub-dock with the names of the starred contacts. They come from
                    // HashMap keys, so their order is not fixed.
                    if (subDock.getVisibility() == View.GONE) {
                        subDock.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                        Collection<String> values = getFavoriteContacts().keySet();
                        subDock.setAdapter(new ContactsAdapter(context, values.toArray(new String[values.size()])));
                        subDock.setVisibility(View.VISIBLE);
                        if (touchBar.getWindowToken() != null) {
                            windowManager.updateViewLayout(touchBar, params);
                        }
                        phone.setDrawable(getResources().getDrawable(R.drawable.ic_denied));
                        phone.getImageView().animate().rotation(360).setDuration(360);
                    } else {
                        subDock.setVisibility(View.GONE);
                        if (touchBar.getWindowToken() != null) {
                            windowManager.updateViewLayout(touchBar, params);
                        }
                        phone.getImageView().animate().rotation(0);
                        phone.setDrawable(getResources().getDrawable(R.drawable.ic_phone));
                    }
                } else if (v.getTag().equals("airplane")) {
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (v.getTag().equals("data")) {
                    // Opens a settings screen by explicit component. If that component is missing,
                    // the exception is swallowed.
                    Intent mobileDataIntent = new Intent(Intent.ACTION_MAIN, null);
                    mobileDataIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                    mobileDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mobileDataIntent);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Returns true for every tag, so a long press never also fires a click. Camera and
         * flashlight long presses are consumed with no action.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v.getTag().equals("appsSwitcher")) {
                startActivity(new Intent(TouchBarService.this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("wifi")) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("bluetooth")) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("rotation")) {
                startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("brightness")) {
                tryBrightness();
                // Same single-flip rule as in reveal: the cached mode is read once, so manual becomes
                // automatic without the second check turning it back.
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            } else if (v.getTag().equals("sound")) {
                startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("ring")) {
                // Each long press moves the ringer one step through normal, vibrate and silent and
                // back to normal. The else-if chain allows only one change per press.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
            } else if (v.getTag().equals("google")) {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (v.getTag().equals("phone")) {
                startActivity(new Intent(Intent.ACTION_DIAL, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("whatsapp")) {
                try {
                    startActivity(packageManager.getLaunchIntentForPackage("com.whatsapp"));
                } catch (Exception ignored) {
                }
            }
            return true;
        }
    }

    /**
     * Declared after the inner class, which is allowed in Java. It is assigned in addTouchBar
     * before any dock adds a page.
     */
    ViewPagerAdapter dockViewPagerAdapter;
}
