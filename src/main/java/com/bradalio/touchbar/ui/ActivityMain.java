/*
 * Settings screen for the touch bar service, built as four pages (settings, customizations, docks,
 * about) in a ViewPager that stays in step with a bottom navigation bar and a collapsing app bar
 * whose title and colour follow the current page. Every setting lives in one private
 * SharedPreferences file. Toggle cards flip a stored boolean and colour swatches store an int, and
 * both then call restartTouchBar so the running service is stopped and started again. The widget
 * dock goes from a newly allocated AppWidgetHost id, through the system picker and an optional
 * configure activity, to onActivityResult, which stores the chosen id. Two buttons start or stop
 * the service, and their icons are kept in step by the same isMyServiceRunning check that
 * setDrawable uses.
 */
package com.bradalio.touchbar.ui;

import android.app.ActivityManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradalio.touchbar.DimensionConverter;
import com.bradalio.touchbar.R;
import com.bradalio.touchbar.ShortcutHomeScreen;
import com.bradalio.touchbar.custom.CardLayout;
import com.bradalio.touchbar.service.TouchBarService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Implements OnClickListener so the settings-page cards share one onClick switch keyed by view id,
 * while the dock cards and the two start buttons use their own anonymous listeners.
 */
public class ActivityMain extends AppCompatActivity implements View.OnClickListener {
    /**
     * Both preferences and editor open this file, so values written through editor are read back
     * through preferences.
     */
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    CardLayout leftHand;
    /**
     * These hold the last value read for each toggle; onClick rereads each one from preferences
     * before flipping it rather than relying on the field.
     */
    boolean leftHandBoolean, vibration, lockscreen, startAfterBoot;
    CardLayout immersive;
    CardLayout vibrationCard;
    CardLayout lockscreenCard;
    View about;
    CollapsingToolbarLayout collapsingToolbarLayout;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    DisplayMetrics displayMetrics;
    /**
     * Pages inflated in onCreate; together with about they become ViewPager pages 0 to 3 in the
     * order settings, customizations, docks, about.
     */
    View settings, customizations, docks;
    FloatingActionButton startTouchbar;
    Intent startTouchBarService;
    BottomNavigationView bottomNavigationView;
    ViewPagerAdapter viewPagerAdapter;
    ViewPager mainScreenViewPager;
    AppBarLayout appBarLayout;
    /**
     * Kept so setButtonOnToolbar can remove the listener it added last time; it is null until the
     * first call.
     */
    AppBarLayout.OnOffsetChangedListener offsetChangedListener;
    LayoutInflater inflater;
    AppWidgetHost appWidgetHost;
    ImageButton refresh;
    CardLayout shortcut;
    float navBarSize;
    CardLayout buttonsColorCard, iconsColorCard, closeIconColorCard, backgroundColorCard, startAfterBootCard;
    /**
     * Colour ints read from preferences at startup, each falling back to a colour resource when
     * nothing is stored yet.
     */
    int backgroundColorKey, buttonsColorKey, iconsColorKey, closeIconColorKey;
    AdView adViewSettings;
    AdView adViewAbout;
    AdView adViewDocks;
    AdView adViewCustomizations;
    CardLayout widgetDock;
    CardLayout appDetectorDock;
    AppWidgetManager appWidgetManager;
    RewardedVideoAd rewardedVideoAd;
    CardLayout docksOrder;
    CardLayout buttonsDocks;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);
        // This one editor is reused for every write in the class, and each write is followed by
        // apply, which updates the in-memory values at once, so a getBoolean right after a write
        // sees the new value.
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE).edit();
        setContentView(R.layout.activity_main);
        // For toolbar with collapsing appbarlayout
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // this two line to detect width of the devices
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // displayMetrics is filled here and read again later by setColor to pick the swatch column
        // count, so it has to be set before the customizations page is built.
        editor.putInt("width", displayMetrics.widthPixels);
        editor.apply();
        appBarLayout = findViewById(R.id.app_bar_layout);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        String title = getResources().getString(R.string.settings_title);
        collapsingToolbarLayout.setTitle(title);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
        // One Intent is reused for every start and stop, so startService and stopService always
        // address the same TouchBarService component.
        startTouchBarService = new Intent(this, TouchBarService.class);
        refresh = findViewById(R.id.refresh);
        // The icon is chosen from the service state before the click: a running service is stopped
        // and both buttons show ic_start, otherwise it is started and both show ic_stop.
        // startTouchbar has the same listener, so the two icons always match.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMyServiceRunning()) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        // Needs appBarLayout and refresh, both found above; onPageSelected and the navigation
        // listener call it again on each page change.
        setButtonOnToolbar();
        startTouchbar = findViewById(R.id.start_touchbar);
        // Touches both refresh and startTouchbar, so it must come after both are found. It sets
        // the first icons from the real service state, e.g. ic_stop when the service was already
        // running as the activity opened.
        setDrawable();
        startTouchbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMyServiceRunning()) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        mainScreenViewPager = findViewById(R.id.mainscreen_viewpager);
        bottomNavigationView = findViewById(R.id.navigation);
        viewPagerAdapter = new ViewPagerAdapter();
        // The adapter is still empty here; the four pages are added below and notifyDataSetChanged
        // runs once all are in.
        mainScreenViewPager.setAdapter(viewPagerAdapter);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // for ADMOB
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // All callbacks are empty, so nothing in this class reacts to a reward; the video is only
        // shown when a dock card or the immersive card opens another activity and isLoaded is
        // true.
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        // A single rewarded ad is requested here; the later show calls depend on it having
        // finished loading.
        rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
        // SETTINGS:
        settings = inflater.inflate(R.layout.activity_settings, null);
        // The index given here is the page number that onPageSelected and the bottom navigation
        // switch use; adding 0, 1, 2, 3 in order amounts to appending.
        viewPagerAdapter.addView(settings, 0);
        adViewSettings = settings.findViewById(R.id.adViewSettings);
        adViewSettings.loadAd(new AdRequest.Builder().build());

        shortcut = settings.findViewById(R.id.shortcut_card);
        shortcut.setOnClickListener(this);

        // Left hand defaults to true when unset while the other toggles default to false; onClick
        // reads with the same defaults, so a first tap flips away from what the card shows.
        leftHandBoolean = preferences.getBoolean(getResources().getString(R.string.left_hand_key), true);
        leftHand = settings.findViewById(R.id.left_hand_card);
        leftHand.setOnClickListener(this);
        leftHand.setOn(leftHandBoolean);
        immersive = settings.findViewById(R.id.immersive_card);
        immersive.setOnClickListener(this);

        // hasNavigationBar returns false whenever its reflective lookup fails, in which case
        // navBarSize is 0.
        if (hasNavigationBar()) {
            float pixelDensity = getResources().getDisplayMetrics().density;
            // 48dp converted to pixels, e.g. density 2.75 gives 48 × 2.75 = 132 px.
            navBarSize = 48 * pixelDensity;
        } else {
            navBarSize = 0;
        }

        vibration = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);
        vibrationCard = settings.findViewById(R.id.vibration_card);
        vibrationCard.setOnClickListener(this);
        // The card starts out showing the stored value, matching what onClick will read and invert
        // on the first tap.
        vibrationCard.setOn(vibration);
        lockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        lockscreenCard = settings.findViewById(R.id.lockscreen_card);
        lockscreenCard.setOnClickListener(this);
        lockscreenCard.setOn(lockscreen);
        startAfterBoot = preferences.getBoolean(getResources().getString(R.string.start_after_boot_key), false);
        startAfterBootCard = settings.findViewById(R.id.start_after_boot_card);
        startAfterBootCard.setOnClickListener(this);
        startAfterBootCard.setOn(startAfterBoot);
        // CUSTOMIZATIONS:
        // customizations didn't have each button the proper onclick, but all are managed by
        // setcolorfunction
        customizations = inflater.inflate(R.layout.activity_customizations, null);
        viewPagerAdapter.addView(customizations, 1);
        adViewCustomizations = customizations.findViewById(R.id.adViewCustomizations);
        adViewCustomizations.loadAd(new AdRequest.Builder().build());

        // Each colour setting reads its stored int, shows it on its card, then has setColor fill
        // that card's grid with clickable swatches. Background draws from material_colors, and the
        // other three share material_accent_colors.
        backgroundColorKey = preferences.getInt(getResources().getString(R.string.background_color_key), getResources().getColor(R.color.colorPrimary));
        backgroundColorCard = customizations.findViewById(R.id.background_color_card);
        backgroundColorCard.setCardImageColor(backgroundColorKey);
        setColor(backgroundColorCard, getResources().getString(R.string.background_color_key), R.array.material_colors);
        buttonsColorKey = preferences.getInt(getResources().getString(R.string.buttons_color_key), getResources().getColor(R.color.colorButton));
        buttonsColorCard = customizations.findViewById(R.id.buttons_color_card);
        buttonsColorCard.setCardImageColor(buttonsColorKey);
        setColor(buttonsColorCard, getResources().getString(R.string.buttons_color_key), R.array.material_accent_colors);
        iconsColorKey = preferences.getInt(getResources().getString(R.string.icons_color_key), getResources().getColor(R.color.white));
        iconsColorCard = customizations.findViewById(R.id.icons_color_card);
        iconsColorCard.setCardImageColor(iconsColorKey);
        setColor(iconsColorCard, getResources().getString(R.string.icons_color_key), R.array.material_accent_colors);
        closeIconColorKey = preferences.getInt(getResources().getString(R.string.open_close_icon_color_key), getResources().getColor(R.color.gray));
        closeIconColorCard = customizations.findViewById(R.id.close_color_card);
        closeIconColorCard.setCardImageColor(closeIconColorKey);
        setColor(closeIconColorCard, getResources().getString(R.string.open_close_icon_color_key), R.array.material_accent_colors);
        // DOCKS:
        docks = inflater.inflate(R.layout.activity_docks, null);
        viewPagerAdapter.addView(docks, 2);
        adViewDocks = docks.findViewById(R.id.adViewDocks);
        adViewDocks.loadAd(new AdRequest.Builder().build());
        docksOrder = docks.findViewById(R.id.docks_order);
        // The target activity is started first and the rewarded video, if loaded, is shown after
        // it; when no ad has loaded the activity simply opens.
        docksOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMain.this, ActivityDocksOrder.class));
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            }
        });
        buttonsDocks = docks.findViewById(R.id.buttons_docks);
        buttonsDocks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMain.this, ActivityButtonsDocks.class));
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            }
        });
        // this to manage widget
        appWidgetManager = AppWidgetManager.getInstance(this);
        // The same host allocates ids on the widget dock click and deletes them in
        // onActivityResult, and it listens only between onStart and onStop.
        appWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
        widgetDock = docks.findViewById(R.id.widget_dock);
        widgetDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh id is allocated on every tap before the picker opens, and request code 0
                // routes the answer to the picker branch of onActivityResult.
                int appWidgetId = appWidgetHost.allocateAppWidgetId();
                Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
                pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(pickIntent, 0);
            }
        });
        appDetectorDock = docks.findViewById(R.id.app_detector_dock);
        appDetectorDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMain.this, ActivityAppDetector.class));
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            }
        });
        // ABOUT
        about = inflater.inflate(R.layout.activity_about, null);
        viewPagerAdapter.addView(about, 3);
        adViewAbout = about.findViewById(R.id.adViewAbout);
        adViewAbout.loadAd(new AdRequest.Builder().build());

        // Swipes keep the bottom navigation selection, the title and the app bar colour in step
        // with the page, using the same 0 to 3 indices the pages were added with.
        mainScreenViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page colours are primary for 0, pink for 1, blue for 2 and green for 3, the same
                // pairing the navigation listener below uses; indices outside 0 to 3 change
                // nothing.
                if (i == 0) {
                    bottomNavigationView.setSelectedItemId(R.id.settings_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.settings_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    setButtonOnToolbar();
                } else if (i == 1) {
                    bottomNavigationView.setSelectedItemId(R.id.customizations_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.customizations_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.pink));
                    setButtonOnToolbar();


                } else if (i == 2) {
                    bottomNavigationView.setSelectedItemId(R.id.docks_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.docks_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                    setButtonOnToolbar();

                } else if (i == 3) {
                    bottomNavigationView.setSelectedItemId(R.id.info_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.about_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.green));
                    setButtonOnToolbar();

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // After this the adapter reports four pages and the pager creates the visible ones.
        viewPagerAdapter.notifyDataSetChanged();
        // A tap moves the pager to the page for that item and sets title and colour; returning
        // true marks the item selected, while an id not listed returns false and leaves the
        // selection as it was.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.customizations_button:
                        mainScreenViewPager.setCurrentItem(1);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.customizations_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.pink));
                        setButtonOnToolbar();

                        return true;
                    case R.id.docks_button:
                        mainScreenViewPager.setCurrentItem(2);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.docks_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                        setButtonOnToolbar();
                        return true;
                    case R.id.info_button:
                        mainScreenViewPager.setCurrentItem(3);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.about_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.green));
                        setButtonOnToolbar();
                        return true;
                    case R.id.settings_button:
                        mainScreenViewPager.setCurrentItem(0);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.settings_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        setButtonOnToolbar();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Reaches the window manager through reflection on hidden platform classes:
     * ServiceManager.getService("window") gives the binder, IWindowManager.Stub.asInterface wraps
     * it, and its hasNavigationBar is called. Any exception along the way leaves the result false.
     * It is static and needs no Context.
     */
    public static boolean hasNavigationBar() {
        boolean hasNavBar = false;
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            // The class is passed as receiver because getService is static, and a static Method
            // ignores the receiver.
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerClass, "window");
            Class stub = Class.forName("android.view.IWindowManager$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            Object windowManagerObj = asInterface.invoke(stub, retbinder);
            Method hasNavigationBar = windowManagerObj.getClass().getMethod("hasNavigationBar");
            // invoke returns a boxed Boolean, which is unboxed into the primitive here.
            hasNavBar = (boolean) hasNavigationBar.invoke(windowManagerObj);
        } catch (Exception ignored) {

        }
        return hasNavBar;

    }

    public void setButtonOnToolbar() {
        // An offset of 0 means the app bar is fully expanded. The refresh button is scaled to
        // nothing there and back to full size as soon as the bar starts collapsing. The listener
        // that an earlier call added is removed first, so only one is ever listening.
        appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
        offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // i is the app bar's vertical offset in pixels, 0 when fully expanded and negative
                // while collapsing, so any nonzero value brings the button back to full size.
                if (i == 0)
                    refresh.animate().scaleX(0).scaleY(0);
                else
                    refresh.animate().scaleX(1).scaleY(1);

            }
        };
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
    }

    /**
     * Scans every running service, since Integer.MAX_VALUE puts no limit on the list, and returns
     * true at the first whose class name equals TouchBarService's exact name. Both start buttons
     * and setDrawable decide their icon from this result.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TouchBarService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one swatch button per colour in the array to the card's grid. Each button is 48dp
     * square with 4dp margins on every side, uses ic_accent tinted by the colour as background,
     * and on click stores, broadcasts and applies that colour for the given key.
     */
    public void setColor(CardLayout card, final String key, int arrayId) {
        int[] colors = getResources().getIntArray(arrayId);
        for (final int color : colors) {
            Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.ic_accent);
            // MULTIPLY scales each channel of the drawable by the swatch colour, so the icon's own
            // shading stays visible under the tint.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            Button newButton = new Button(getApplicationContext());
            //noinspection RedundantCast
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams((int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            buttonLayoutParams.setMargins((int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()), (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));
            newButton.setLayoutParams(buttonLayoutParams);
            newButton.setBackground(drawable);
            // The column count is recomputed on every pass but always comes out the same: integer
            // division of the screen width by 64dp, e.g. 1080 px at density 3.0 gives 1080 / 192 =
            // 5 columns.
            card.getGridLayout().setColumnCount(displayMetrics.widthPixels / (int) DimensionConverter.stringToDimension("64dp", getResources().getDisplayMetrics()));
            card.getGridLayout().addView(newButton);
            // color is a fresh final variable on each pass, so every button's listener captures
            // its own swatch colour.
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The key serves three roles: preference key, broadcast action and extra name.
                    // Receivers registered for that action get the new colour directly, and
                    // restartTouchBar then restarts the service.
                    editor.putInt(key, color);
                    editor.apply();
                    Intent backgroundColorIntent = new Intent(key);
                    backgroundColorIntent.putExtra(key, color);
                    sendBroadcast(backgroundColorIntent);
                    card.setCardImageColor(color);
                    restartTouchBar();
                }
            });
        }
    }

    /**
     * Sets both icons from the current service state using the same ic_stop for running and
     * ic_start for stopped rule as the start buttons.
     */
    public void setDrawable() {
        if (isMyServiceRunning()) {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
            startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
            startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
        }
    }

    /**
     * Each toggle rereads the stored value, writes its inverse, updates the card and restarts the
     * service. For example, with lockscreen unset it reads false, stores true, switches the card
     * on and restarts. Ids not listed here do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_hand_card:
                // Unset reads as true here as well, so the first tap stores false.
                leftHandBoolean = preferences.getBoolean(getResources().getString(R.string.left_hand_key), true);
                editor.putBoolean(getResources().getString(R.string.left_hand_key), !leftHandBoolean);
                editor.apply();
                leftHand.setOn(!leftHandBoolean);
                restartTouchBar();
                break;
            case R.id.immersive_card:
                // Opens the immersive settings screen and shows the rewarded video over it if one
                // has loaded.
                startActivity(new Intent(this, ActivityImmersive.class));
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
                break;
            case R.id.vibration_card:
                vibration = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);
                editor.putBoolean(getResources().getString(R.string.vibration_key), !vibration);
                editor.apply();
                vibrationCard.setOn(!vibration);
                restartTouchBar();
                break;
            case R.id.lockscreen_card:
                lockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
                editor.putBoolean(getResources().getString(R.string.lockscreen_key), !lockscreen);
                editor.apply();
                lockscreenCard.setOn(!lockscreen);
                restartTouchBar();
                break;
            case R.id.shortcut_card:
                createShortcutOfApp();
                break;
            case R.id.start_after_boot_card:
                startAfterBoot = preferences.getBoolean(getResources().getString(R.string.start_after_boot_key), false);
                editor.putBoolean(getResources().getString(R.string.start_after_boot_key), !startAfterBoot);
                editor.apply();
                startAfterBootCard.setOn(!startAfterBoot);
                // This toggle also restarts the service, even though its value is about what
                // happens at boot.
                restartTouchBar();
                break;
        }
    }

    /**
     * Sends the launcher INSTALL_SHORTCUT broadcast with a name, an icon resource and a launch
     * intent aimed at ShortcutHomeScreen; the duplicate extra set to false asks the launcher not
     * to add a second copy. sendBroadcast returns nothing, so the activity cannot tell whether a
     * shortcut was added.
     */
    private void createShortcutOfApp() {
        Intent shortcutIntent = new Intent(getApplicationContext(), ShortcutHomeScreen.class);
        Intent installShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        installShortcutIntent.putExtra("duplicate", false);
        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.start_stop));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher_round);
        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(installShortcutIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result gives back the id allocated for the picker. A stored widget that a
        // new one replaces gives back its id too.
        if (resultCode == RESULT_OK) {
            // Request 0 is the picker started from the widget dock card, and request 1 is the
            // configure activity started below.
            if (requestCode == 0) {
                // This is the result from the ACTION_APPWIDGET_PICK Intent
                int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // A widget with a configure activity is stored only once that activity also
                // returns RESULT_OK, through the request 1 branch.
                if (appWidgetInfo.configure != null) {
                    // This widget wants to be configured
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    intent.setComponent(appWidgetInfo.configure);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    // Start the configuration activity
                    startActivityForResult(intent, 1);
                } else {
                    // This widget dosen't need configuration. Add it!
                    appWidgetHost.deleteAppWidgetId(preferences.getInt(getResources().getString(R.string.widget_dock_key), -1));
                    editor.putInt(getResources().getString(R.string.widget_dock_key), appWidgetId);
                    editor.apply();
                    restartTouchBar();
                }
            } else if (requestCode == 1) {
                // This is the result from the ACTION_APPWIDGET_CONFIGURE intent
                int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                // Same replacement as the picker branch: the old id is freed and the configured id
                // is stored before the service is restarted.
                appWidgetHost.deleteAppWidgetId(preferences.getInt(getResources().getString(R.string.widget_dock_key), -1));
                editor.putInt(getResources().getString(R.string.widget_dock_key), appWidgetId);
                editor.apply();
                restartTouchBar();
            }
        } else if (data != null) {
            // For a cancelled picker or configure step this is the id allocated on the dock click,
            // which was never stored, so it is handed back to the host.
            appWidgetHost.deleteAppWidgetId(data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    /**
     * Holds a fixed list of page views that are only detached and reattached, never recreated.
     * Each page's key object is the view itself, so isViewFromObject is a plain identity check.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        private ArrayList<View> views = new ArrayList<>();

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;

        }

        @Override
        public int getItemPosition(Object object) {
            // Known views keep their list index across notifyDataSetChanged, and a view no longer
            // in the list gets POSITION_NONE so the pager drops it.
            int index = views.indexOf(object);
            return index == -1 ? POSITION_NONE : index;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is reattached each time the page comes back, which works
            // because destroyItem always removed it from the container first.
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is looked up by position rather than taken from object; both point to the
            // same view while the list is unchanged.
            View view = views.get(position);
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        void addView(View v, int position) {
            // position must lie between 0 and the current size, otherwise ArrayList throws
            // IndexOutOfBoundsException.
            views.add(position, v);
        }
    }

    public void restartTouchBar() {
        // Stopping a service that is not running does nothing, so this also serves as a plain
        // start. The service runs afterwards, so both icons show ic_stop.
        stopService(startTouchBarService);
        startService(startTouchBarService);
        refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The host listens only while the activity is visible; onStop ends it.
        appWidgetHost.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appWidgetHost.stopListening();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this activity directly.
        finish();
    }
}
