/*
 * Tests of the start flow. MainActivity, opened with the launcher intent, hands on to
 * PermissionActivity and finishes until RECEIVE_SMS, READ_PHONE_STATE and CAMERA are all granted;
 * only then does it start LightingService. PermissionActivity's switch requests the same three
 * permissions. Robolectric only records that request, so the tests pass the user's answer to
 * onRequestPermissionsResult themselves.
 */
package com.dalvazo.lightingnotification;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.dalvazo.lightingnotification.services.LightingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    private Activity launch() {
        // This is the intent the launcher sends, so the activity gets the manifest's MAIN/LAUNCHER
        // intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherHandsOnToPermissionScreenUntilAllThreeAreGranted() {
        // READ_PHONE_STATE is left out, which is enough to send the user to the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA);
        Activity main = launch();
        assertEquals(PermissionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // With all three granted, the main screen stays open and starts the service.
        grantPermissions();
        main = launch();
        assertFalse(main.isFinishing());
        assertEquals(LightingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private ShadowActivity.PermissionsRequest switchOn(PermissionActivity activity) {
        ((SwitchCompat) activity.findViewById(R.id.switch_aPermission)).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must name the three permissions in exactly this order.
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA},
                request.requestedPermissions);
        return request;
    }

    @Test
    public void grantingTheRequestOpensMainScreen() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = switchOn(activity);
        // The grant is made before the result is delivered, so later permission checks agree with
        // the result array.
        grantPermissions();
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted, granted});
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denyingOneShowsDeniedMessageAndTurnsSwitchOff() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = switchOn(activity);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Only CAMERA is denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted, PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // One denial shows the denied text in a dialog, turns the switch back off and leaves the
        // activity open.
        assertEquals(activity.getString(R.string.denied_notification_access_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_aPermission)).isChecked());
        assertFalse(activity.isFinishing());
    }
}
