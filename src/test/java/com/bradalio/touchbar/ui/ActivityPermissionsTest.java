/*
 * Robolectric test of the permission gate, which shows three cards: overlay, system settings and
 * do-not-disturb access. Each card opens its own system settings screen, and a go button leaves
 * for the main screen only once all these special permissions are granted, which Device switches
 * for the test.
 */
package com.bradalio.touchbar.ui;

import static com.bradalio.touchbar.Device.drawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalio.touchbar.Device;
import com.bradalio.touchbar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityPermissionsTest {

    @Test
    public void gateShowsEachPermissionOpensItsScreenAndGoesOnOnceAllAreGranted() {
        Device.grantSpecialPermissions(false);
        ActivityController<ActivityPermissions> controller = Robolectric.buildActivity(ActivityPermissions.class).setup();
        ActivityPermissions gate = controller.get();
        int[] cards = {R.id.overlay_permission, R.id.system_settings_permission, R.id.dnd_permission};
        for (int card : cards) {
            assertEquals("Off", ((TextView) gate.findViewById(card).findViewById(R.id.on_off)).getText().toString());
        }
        // While any permission is denied, the go icon is ic_denied and a click neither starts an
        // activity nor finishes the gate.
        ImageView go = gate.findViewById(R.id.go_to_main);
        assertEquals(R.drawable.ic_denied, drawable(go));
        go.performClick();
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());

        String[] screens = {Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS};
        for (int i = 0; i < cards.length; i++) {
            gate.findViewById(cards[i]).performClick();
            assertEquals(screens[i], shadowOf(gate).getNextStartedActivity().getAction());
        }
        // The overlay card's intent also carries the app's own package URI as its data.
        gate.findViewById(R.id.overlay_permission).performClick();
        assertEquals(Uri.parse("package:com.bradalio.touchbar"), shadowOf(gate).getNextStartedActivity().getData());

        Device.grantSpecialPermissions(true);
        // Cycling the lifecycle back to resume after granting stands in for returning from the
        // settings screens. On that resume the gate starts ActivityMain, finishes itself and shows
        // ic_go.
        controller.pause().stop().restart().start().resume();
        assertTrue(gate.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.drawable.ic_go, drawable(go));
        // Once everything is granted, the go button also starts ActivityMain.
        go.performClick();
        Intent main = shadowOf(gate).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
    }
}
