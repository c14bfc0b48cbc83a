/*
 * Gates entry to ActivityMain behind three special grants: drawing overlays, writing system
 * settings and notification policy access. Each card opens the matching system settings screen,
 * and checkPermission marks each card on or off from the current grant. Because grants change in
 * other screens, the checks rerun in onStart, onRestart and onResume. onStart forwards to
 * ActivityMain once all three are held, while onResume and onRestart only swap the go button's
 * icon. Below API 23 the screen forwards at once.
 */
package com.bradalio.touchbar.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.custom.CardLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

@SuppressWarnings("CanBeFinal")
public class ActivityPermissions extends AppCompatActivity implements View.OnClickListener {

    CardLayout overlayPermission;
    CardLayout dndPermission;
    CardLayout systemSettingsPermission;
    FloatingActionButton goToMain;

    Intent intent;

    /**
     * Fetched before checkPermission first runs, since both the card states and the all-granted
     * tests read it.
     */
    NotificationManager notificationManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        overlayPermission = findViewById(R.id.overlay_permission);
        overlayPermission.setOnClickListener(this);
        systemSettingsPermission = findViewById(R.id.system_settings_permission);
        systemSettingsPermission.setOnClickListener(this);
        dndPermission = findViewById(R.id.dnd_permission);
        dndPermission.setOnClickListener(this);
        goToMain = findViewById(R.id.go_to_main);
        goToMain.setOnClickListener(this);

        // The three grant checks exist only from API 23, so older devices skip them and go
        // straight to ActivityMain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            startActivity(new Intent(ActivityPermissions.this, ActivityMain.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.overlay_permission:
                // The URI is the package_ string plus this app's package name, which opens the
                // screen for this app. No result is read here; the lifecycle re-checks pick up the
                // change on return.
                intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;
            case R.id.system_settings_permission:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;
            case R.id.dnd_permission:
                // This screen takes no package URI, so it opens the general access list.
                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
                break;
            case R.id.go_to_main:
                // Nothing happens unless all three are granted; in that case onResume has already
                // shown ic_denied.
                if (Settings.canDrawOverlays(ActivityPermissions.this) && Settings.System.canWrite(this) && notificationManager.isNotificationPolicyAccessGranted()) {
                    startActivity(new Intent(ActivityPermissions.this, ActivityMain.class));
                    finish();
                }
                break;
        }
    }

    /**
     * Runs before each forwarding decision, so the cards show the grants as the user left them in
     * the settings screens.
     */
    public void checkPermission() {
        overlayPermission.setOn(Settings.canDrawOverlays(this)); //CheckBox for the overlay permission

        dndPermission.setOn(notificationManager.isNotificationPolicyAccessGranted()); //CheckBox for the do not distrurb permission

        systemSettingsPermission.setOn(Settings.System.canWrite(this)); //CheckBox for the system settings permission
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
            if (Settings.canDrawOverlays(ActivityPermissions.this) && Settings.System.canWrite(this) && notificationManager.isNotificationPolicyAccessGranted()) {
                // finish only schedules this activity's removal, so the following startActivity
                // still runs and the permissions screen leaves the back stack.
                finish();
                startActivity(new Intent(ActivityPermissions.this, ActivityMain.class));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
            if (Settings.canDrawOverlays(ActivityPermissions.this) && Settings.System.canWrite(this) && notificationManager.isNotificationPolicyAccessGranted()) {
                goToMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_go));
            } else {
                goToMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_denied));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from a settings screen this runs first, and then onStart and onResume repeat
        // the same checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
            if (Settings.canDrawOverlays(ActivityPermissions.this) && Settings.System.canWrite(this) && notificationManager.isNotificationPolicyAccessGranted()) {
                goToMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_go));
            } else {
                goToMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_denied));
            }
        }
    }
}
