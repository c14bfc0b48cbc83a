/*
 * Holds the app-detection settings screen, with three cards. The first card opens the system
 * usage-access settings. The second opens ActivityDockPerApp. The third shows a multi-choice
 * dialog of launcher apps, and the picks are stored as a string set under the blacklist key of the
 * "TouchBarPreference" file. onCreate builds the dialog's data once: the labels, package names and
 * checked states of the apps, sorted by display name and kept in step by index. Pressing Done
 * writes the set and restarts TouchBarService. The refresh button starts or stops that service,
 * and its icon shows ic_stop while it runs and ic_start while it is stopped.
 */
package com.bradalio.touchbar.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.custom.CardLayout;
import com.bradalio.touchbar.service.TouchBarService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityAppDetector extends AppCompatActivity {

    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    CardLayout appDetectorCard, dockPerAppCard, blacklistCard;
    List<ResolveInfo> pkgAppsList;
    PackageManager pm;
    /**
     * entries, entryValues and entryChecks are parallel arrays: index i holds the label, the
     * package name and the box state of the i-th launcher activity after sorting.
     */
    CharSequence[] entries;
    CharSequence[] entryValues;
    boolean[] entryChecks;
    /**
     * The packages picked in the dialog. It lives as long as the activity, so picks made without
     * pressing Done are still shown when the dialog is reopened, though nothing is stored until
     * Done.
     */
    Set<String> selectedPackages;
    ImageButton refresh, back;
    Intent startTouchBarService;
    AdView adView;

    /**
     * One editor is made here and reused by every later write; each write ends with apply, which
     * stores asynchronously.
     */
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_detector);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startTouchBarService = new Intent(this, TouchBarService.class);

        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice follows the service's actual state, not the icon. The icon changes to
                // the opposite action before the service is stopped or started.
                if (isMyServiceRunning()) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        // Sets the first icon from whether the service is already running when the screen opens.
        setDrawable();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //editing shared preferences file
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();
        // The editor and the reader both point at the same "TouchBarPreference" file.
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);

        appDetectorCard = findViewById(R.id.app_detector_card);
        appDetectorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });

        // Lists activities with MAIN and LAUNCHER. One entry is made per activity, not per
        // package, so a package with two launcher activities appears twice in the dialog.
        Intent filter = new Intent(Intent.ACTION_MAIN, null);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm = getPackageManager();
        pkgAppsList = getPackageManager().queryIntentActivities(filter, 0);

        entries = new CharSequence[pkgAppsList.size()];
        entryValues = new CharSequence[pkgAppsList.size()];

        int i = 0;
        // The list is sorted before the arrays are filled, so index which in the dialog points at
        // the same app in entries and entryValues.
        Collections.sort(pkgAppsList,
                new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo ri : pkgAppsList) {
            entries[i] = ri.loadLabel(getPackageManager());
            entryValues[i] = ri.activityInfo.packageName;
            i++;
        }

        // The set starts from the stored blacklist, and the boxes of its apps start checked, so
        // Done keeps what was stored before this screen opened.
        entryChecks = new boolean[entries.length];
        selectedPackages = new HashSet<>(preferences.getStringSet(getResources().getString(R.string.blacklist_key), new HashSet<String>()));
        for (int j = 0; j < entryValues.length; j++)
            entryChecks[j] = selectedPackages.contains(entryValues[j].toString());

        blacklistCard = findViewById(R.id.blacklist_card);
        blacklistCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAppDetector.this);
                builder.setTitle(getResources().getString(R.string.blacklist));
                // The dialog reads its boxes from entryChecks, and the listener writes each change
                // back, so the array matches what the user last saw.
                builder.setMultiChoiceItems(entries, entryChecks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        entryChecks[which] = isChecked;
                        if (isChecked) {
                            selectedPackages.add(entryValues[which].toString());
                        } else {
                            selectedPackages.remove(entryValues[which].toString());
                            // A package listed twice stays while another of its entries is checked.
                            for (int j = 0; j < entryValues.length; j++)
                                if (entryChecks[j] && entryValues[j].equals(entryValues[which]))
                                    selectedPackages.add(entryValues[j].toString());
                        }
                    }
                });
                // Only Done stores the set. Closing the dialog any other way leaves the stored
                // blacklist unchanged.
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putStringSet(getResources().getString(R.string.blacklist_key), selectedPackages);
                        editor.apply();
                        // Restarts the service after the new set has been handed to apply.
                        restartTouchBar();
                    }
                });

                builder.create().show();
            }
        });

        dockPerAppCard = findViewById(R.id.dock_per_app_card);
        dockPerAppCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityAppDetector.this, ActivityDockPerApp.class));
            }
        });
    }

    /**
     * Scans every running service, since Integer.MAX_VALUE sets no limit, and matches on the full
     * class name of TouchBarService. It returns false when no entry matches.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TouchBarService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows ic_stop while the service runs, because a tap would stop it, and ic_start otherwise.
     */
    public void setDrawable() {
        if (isMyServiceRunning()) {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
        }
    }

    /**
     * Stops the service and then starts it again. If it was not running, this only starts it, so
     * the service is always running afterwards, and the icon shows ic_stop.
     */
    public void restartTouchBar() {
        stopService(startTouchBarService);
        startService(startTouchBarService);
        refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
