/*
 * Shows every launchable app, sorted by display name, in a vertical list whose adapter receives
 * the package names. The same screen has a back button, a banner ad, and a refresh button that
 * starts or stops TouchBarService. That button's icon is kept in step with the service through
 * isMyServiceRunning: setDrawable sets it once at creation, and after that only the click handler
 * changes it.
 */
package com.bradalio.touchbar.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.adapter.AppsListAdapter;
import com.bradalio.touchbar.service.TouchBarService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class ActivityDockPerApp extends AppCompatActivity {
    AdView adView;
    RecyclerView dockPerAppList;
    /**
     * Labels and package names are parallel arrays, so index d in one matches index d in the
     * other.
     */
    CharSequence[] entries;
    CharSequence[] entryValues;

    List<ResolveInfo> pkgAppsList;
    ImageButton back;
    ImageButton refresh;
    Intent startTouchBarService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dock_per_app);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // One intent serves both startService and stopService, so both calls target the same
        // service component.
        startTouchBarService = new Intent(ActivityDockPerApp.this, TouchBarService.class);
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The running state is read at click time, so the button acts on the real state.
                // The icon then shows the action the next click would take: ic_start after
                // stopping and ic_stop after starting.
                if (isMyServiceRunning()) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        // Must run after refresh is found above, since it sets that button's icon.
        setDrawable();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        dockPerAppList = findViewById(R.id.dock_per_app_list);
        dockPerAppList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each launcher activity yields one entry, so a package with two launcher activities
        // appears twice.
        pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

        entries = new CharSequence[pkgAppsList.size()];

        entryValues = new CharSequence[pkgAppsList.size()];

        // Sorting before the loop makes both arrays follow display-name order; the arrays were
        // sized earlier, and sorting keeps the count.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(getPackageManager()));

        int d = 0;
        for (ResolveInfo resolveInfo : pkgAppsList) {
            entries[d] = resolveInfo.loadLabel(getPackageManager()); // app name
            entryValues[d] = resolveInfo.activityInfo.packageName; // package name
            d++;
        }
        dockPerAppList.setAdapter(new AppsListAdapter(getApplicationContext(), entryValues));
    }

    //Checks whether the Touch Bar service is running
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit keeps the list from being cut short, and matching is on
        // the fully qualified class name.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
