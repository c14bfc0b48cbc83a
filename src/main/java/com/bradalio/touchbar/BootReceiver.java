/*
 * Starts TouchBarService when a broadcast arrives, but only if the boolean saved under the
 * start-after-boot key in the TouchBarPreference file is true. A missing key reads as false, so
 * nothing starts until that setting has been saved once.
 */
package com.bradalio.touchbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bradalio.touchbar.service.TouchBarService;

public class BootReceiver extends BroadcastReceiver {
    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    boolean startAfterBoot;

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);
        startAfterBoot = preferences.getBoolean(context.getResources().getString(R.string.start_after_boot_key), false);
        if (startAfterBoot)
            context.startService(new Intent(context, TouchBarService.class));
    }
}
