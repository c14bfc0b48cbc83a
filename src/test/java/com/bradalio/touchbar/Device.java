/*
 * Static helpers that set up and read back the device state in tests. They reach the Robolectric
 * application and its shadows to install apps, grant permissions, set the list of running services
 * and open the app's preference file. They also read back drawable resource ids and the service
 * intents that were stopped or started. Every method acts on the one shared application, so state
 * set by one call stays for the rest of the test.
 */
package com.bradalio.touchbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bradalio.touchbar.service.TouchBarService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

/**
 * The host's part in the tests: the device state that Robolectric plays, set up and read back.
 */
public final class Device {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // Tests that seed settings write to this preference file before they start the bar.
        return app().getSharedPreferences("TouchBarPreference", Context.MODE_PRIVATE);
    }

    public static String string(int id) {
        return app().getString(id);
    }

    /**
     * An installed app with a launcher activity, a label and a solid icon in the given colour.
     */
    public static void installApp(String packageName, String label, int iconColor) {
        // Installs the package and then gives it an activity named packageName + ".Main" with a
        // MAIN/LAUNCHER intent filter, so launch lookups resolve to that activity. The icon is a
        // ColorDrawable, so tests can compare its colour.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(iconColor));
    }

    public static void installApp(String packageName, String label) {
        // Tests that never check icons get a blue one.
        installApp(packageName, label, Color.BLUE);
    }

    /**
     * Grants or denies the three special permissions: drawing over apps, writing the system
     * settings and do-not-disturb access.
     */
    public static void grantSpecialPermissions(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
        // Write-settings is an app op rather than a runtime permission: it is set to allowed when
        // granted and to errored otherwise.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(granted);
    }

    /**
     * What ActivityManager reports as running, which the app reads to tell whether the bar runs.
     */
    public static void barRunning(boolean running) {
        // Only the component is filled in, and the reported list holds either this one entry or
        // nothing.
        ActivityManager.RunningServiceInfo bar = new ActivityManager.RunningServiceInfo();
        bar.service = new ComponentName(app(), TouchBarService.class);
        shadowOf(app().getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(bar) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    public static int drawable(ImageView view) {
        // Returns the resource id the view's drawable was inflated from, so tests compare it
        // against R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event comes from a pool, so it is
        // recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(View view) {
        // A down and then an up at the same point (10, 10), with no move in between.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    /**
     * Whether the bar was stopped and then started again, as a restart does.
     */
    public static boolean barRestarted() {
        // Each getNext call consumes one recorded intent, so a second call in the same test looks
        // at the next pair. The result is true only if both intents exist and both name
        // TouchBarService.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        Intent started = shadowOf(app()).getNextStartedService();
        return stopped != null && started != null
                && TouchBarService.class.getName().equals(stopped.getComponent().getClassName())
                && TouchBarService.class.getName().equals(started.getComponent().getClassName());
    }
}
