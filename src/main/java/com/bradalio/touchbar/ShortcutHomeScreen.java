/*
 * Toggles TouchBarService from a launcher shortcut without showing any screen. onCreate checks the
 * permissions. startOrStop then asks isMyServiceRunning whether the activity manager lists the
 * service; it stops a running service and starts a stopped one. The activity finishes on every
 * path.
 */
package com.bradalio.touchbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.bradalio.touchbar.service.TouchBarService;

public class ShortcutHomeScreen extends  Activity{
    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    NotificationManager notificationManager;
    Intent startTouchBarService;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES,
                MODE_PRIVATE);

        // Fetched before the version check because the API 23 branch calls
        // isNotificationPolicyAccessGranted on it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 23 the toggle runs only when overlay, write-settings and notification-policy
        // access are all granted. Otherwise nothing toggles and the activity just finishes.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(this) && Settings.System.canWrite(this) && notificationManager.isNotificationPolicyAccessGranted())
                startOrStop();
            else
                finish();
        }else{
            startOrStop();
        }
    }
    /**
     * Compares class names over the full running-service list; the MAX_VALUE limit asks for every
     * entry, so the answer depends only on whether TouchBarService appears.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TouchBarService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
    public void startOrStop(){
        startTouchBarService = new Intent(this, TouchBarService.class);

        // Either branch calls finish right after the service call, so the activity never stays
        // open after a toggle.
        if (isMyServiceRunning()) {
            stopService(startTouchBarService);
            finish();
        }else{
            startService(startTouchBarService);
            finish();
        }
    }
}
