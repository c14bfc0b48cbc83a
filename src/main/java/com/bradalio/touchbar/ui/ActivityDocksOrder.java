package com.bradalio.touchbar.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.custom.CardLayout;
import com.bradalio.touchbar.service.TouchBarService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

@SuppressWarnings({"CanBeFinal", "ConstantConditions"})
public class ActivityDocksOrder extends AppCompatActivity {
    // One preference file holds both the dock order (keys "0" to "5", each holding a dock key) and
    // the visibility flags (keys "<dock key>_visibility").
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    CardLayout docksOrderScreen;
    DragLinearLayout docksList;
    TextView primaryText;
    TextView secondaryText;
    TextView terziaryText;
    TextView musicText;
    TextView widgetText;
    TextView appDetectorText;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    String dock0;
    String dock1;
    String dock2;
    String dock3;
    String dock4;
    String dock5;
    AdView adView;
    ImageButton back;
    ImageButton refresh;
    Intent startTouchBarService;

    boolean primaryVisibility;
    boolean secondaryVisibility;
    boolean terziaryVisibility;
    boolean musicVisibility;
    boolean widgetVisibility;
    boolean appDetectorVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docks_order);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        startTouchBarService = new Intent(ActivityDocksOrder.this, TouchBarService.class);
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMyServiceRunning()) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        setDrawable();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Drag to order the docks
        docksOrderScreen = findViewById(R.id.docks_order_screen);
        docksList = docksOrderScreen.findViewById(R.id.docks_list);
        primaryText = docksOrderScreen.findViewById(R.id.primary_dock_item);
        secondaryText = docksOrderScreen.findViewById(R.id.secondary_dock_item);
        terziaryText = docksOrderScreen.findViewById(R.id.terziary_dock_item);
        musicText = docksOrderScreen.findViewById(R.id.music_dock_item);
        widgetText = docksOrderScreen.findViewById(R.id.widget_dock_item);
        appDetectorText = docksOrderScreen.findViewById(R.id.app_detector_dock_item);

        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();

        preferences = this.getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);

        //Long clicks on an item restart the Touch Bar and hide or show the selected dock
        for (int i = 0; i < docksList.getChildCount(); i++) {
            final View child = docksList.getChildAt(i);
            docksList.setViewDraggable(child, child);

            docksList.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() { //Drag and save the order of the docks
                @Override
                public void onSwap(View firstView, int firstPosition,
                                   View secondView, int secondPosition) {
                    // The view that was at firstPosition now sits at secondPosition. Example:
                    // dragging tag A from 0 past tag B at 1 stores "1" = A and "0" = B.
                    editor.putString(String.valueOf(secondPosition), String.valueOf(firstView.getTag())); //Save the value of the first item in the shared preferences to swap with the second one
                    editor.apply();
                    editor.putString(String.valueOf(firstPosition), String.valueOf(secondView.getTag())); //Save the value of the second item in the shared preferences to swap with the first one
                    editor.apply();
                }
            });
            child.setOnLongClickListener(new View.OnLongClickListener() { //Set visible or not the item on long click
                @Override
                public boolean onLongClick(View view) {
                    // The default is true, so a dock that was never toggled counts as visible and
                    // its first long click hides it.
                    if (preferences.getBoolean(child.getTag() + "_visibility", true)) {
                        child.setBackground(getResources().getDrawable(R.drawable.unselected)); //Highlight that the item is hidden
                        editor.putBoolean(child.getTag() + "_visibility", false); //User don't want to see the dock
                        editor.apply();
                        // restartTouchBar always calls startService, so toggling a dock also
                        // starts the service if it was stopped, and the icon then shows ic_stop.
                        restartTouchBar();
                    } else {
                        child.setBackground(null); //Set a void backgroung to show that the item is visible
                        editor.putBoolean(child.getTag() + "_visibility", true); //User want to see the dock
                        editor.apply();
                        restartTouchBar();
                    }
                    return true;
                }
            });
        }

        //Read the saved visibility of the items
        primaryVisibility = preferences.getBoolean(getResources().getString(R.string.first_buttons_dock_key) + "_visibility", true);
        secondaryVisibility = preferences.getBoolean(getResources().getString(R.string.second_buttons_dock_key) + "_visibility", true);
        terziaryVisibility = preferences.getBoolean(getResources().getString(R.string.third_buttons_dock_key) + "_visibility", true);
        musicVisibility = preferences.getBoolean(getResources().getString(R.string.music_key) + "_visibility", true);
        widgetVisibility = preferences.getBoolean(getResources().getString(R.string.widget_key) + "_visibility", true);
        appDetectorVisibility = preferences.getBoolean(getResources().getString(R.string.app_detector_key) + "_visibility", true);

        // The list is rebuilt from the saved positions. With nothing saved, the defaults give the
        // fixed order primary, secondary, third, music, widget, app detector.
        docksList.removeAllViews(); //Remove all the view to create them from the last used
        dock0 = preferences.getString(String.valueOf(0), getResources().getString(R.string.first_buttons_dock_key));

        setDocks(dock0);
        dock1 = preferences.getString(String.valueOf(1), getResources().getString(R.string.second_buttons_dock_key));

        setDocks(dock1);
        dock2 = preferences.getString(String.valueOf(2), getResources().getString(R.string.third_buttons_dock_key));

        setDocks(dock2);
        dock3 = preferences.getString(String.valueOf(3), getResources().getString(R.string.music_key));

        setDocks(dock3);
        dock4 = preferences.getString(String.valueOf(4), getResources().getString(R.string.widget_key));

        setDocks(dock4);
        dock5 = preferences.getString(String.valueOf(5), getResources().getString(R.string.app_detector_key));

        setDocks(dock5);
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TouchBarService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void setDrawable() {
        if (isMyServiceRunning()) {
            refresh.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_start));
        }
    }

    //Builds the docks and set the visibility on their start
    public void setDocks(String dock) {
        // A string matching no dock key adds nothing, so the list can end up with fewer than six
        // items. The six positions must hold distinct keys, because one TextView cannot be added
        // to the list twice.
        if (dock.equals(getResources().getString(R.string.first_buttons_dock_key))) {
            setSelectedAndAdd(primaryText, primaryVisibility);
        } else if (dock.equals(getResources().getString(R.string.second_buttons_dock_key))) {
            setSelectedAndAdd(secondaryText, secondaryVisibility);
        } else if (dock.equals(getResources().getString(R.string.third_buttons_dock_key))) {
            setSelectedAndAdd(terziaryText, terziaryVisibility);
        } else if (dock.equals(getResources().getString(R.string.music_key))) {
            setSelectedAndAdd(musicText, musicVisibility);
        } else if (dock.equals(getResources().getString(R.string.widget_key))) {
            setSelectedAndAdd(widgetText, widgetVisibility);
        } else if (dock.equals(getResources().getString(R.string.app_detector_key))) {
            setSelectedAndAdd(appDetectorText, appDetectorVisibility);
        }
    }

    //Adds the dock to the view and set the visibility regarding user interaction
    public void setSelectedAndAdd(TextView textView, boolean isVisible) {
        // The view is added before its background is set. A null background marks the dock as
        // visible and the unselected drawable marks it as hidden. Removing all the views dropped
        // each one's drag registration, so it is made draggable again here.
        docksList.addView(textView);
        docksList.setViewDraggable(textView, textView);
        if (isVisible) textView.setBackground(null);
        else
            textView.setBackground(getResources().getDrawable(R.drawable.unselected));
    }

    //Restarts the Touch Bar
    public void restartTouchBar() {
        // Stop comes before start so that a service that was already running is created again.
        stopService(startTouchBarService);
        startService(startTouchBarService);
        refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
