/*
 * Drives the permission gate under Robolectric through its two exits. With all five permissions
 * granted beforehand, it starts GYSplashActivity and finishes at once. With every permission
 * denied for good, it goes through the EasyPermissions app-settings dialog before entering the
 * game. The second test hands each result back by hand, as Android would: first from the system
 * settings screen to the dialog's holder activity, then from the holder to the gate.
 * assertEnteredGame takes the gate's next started intent, so nothing may consume that intent
 * before it runs.
 */
package com.pelvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** The permission gate in front of the game screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * The permissions the gate asks for; the first test grants all of them, and the second checks
     * that the request has exactly this many entries.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    @Test
    public void allGranted_entersGameAndFinishes() {
        // Granting before setup leaves the gate nothing to request during its lifecycle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();

        assertEnteredGame(activity);
    }

    @Test
    public void permanentlyDenied_asksForSettings_thenEntersGameOnceGrantedThere() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Only the count is compared, not the names or their order.
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);
        assertFalse(activity.isFinishing());

        // as on a device, a screen that the manifest does not declare cannot be started
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // denied with no rationale to show: Android's "don't ask again"
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Calling the callback directly plays the part of the system's answer to the recorded
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        // Because the denial is permanent, the gate starts the dialog's holder screen for a result
        // under the library's default request code, and stays open waiting for it.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);
        assertFalse(activity.isFinishing());

        // the settings dialog's screen, opened as a device opens it; its button goes to the system's app settings
        AppSettingsDialogHolderActivity holder =
                Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings.intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView rationale = dialog.findViewById(android.R.id.message);
        // The rationale text must name the camera permission, so at least that denied permission
        // is listed.
        assertTrue(rationale.getText().toString().contains(Manifest.permission.CAMERA));
        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.pelvero"));
        // Registering a resolver for the app-details intent lets the positive button's start go
        // through while checkActivities is on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(appSettings, new ResolveInfo());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the main looper is idled before reading what the holder
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult systemSettings = shadowOf(holder).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, systemSettings.intent.getAction());

        // the permissions granted there; back through the dialog's screen to the gate
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Granting first and then returning a cancelled result mirrors a player who grants in
        // settings and presses back; the holder finishes on receiving it.
        shadowOf(holder).receiveResult(systemSettings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(holder.isFinishing());
        // The holder's own result code and intent go back to the gate under the settings request.
        // With all permissions now granted, the gate is expected to enter the game.
        shadow.receiveResult(settings.intent, shadowOf(holder).getResultCode(), shadowOf(holder).getResultIntent());

        assertEnteredGame(activity);
    }

    /**
     * getNextStartedActivity consumes the intent, so this helper is called once per gate. The gate
     * must also be finishing, not merely have started the game.
     */
    private static void assertEnteredGame(PermissionActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GYSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
