package com.pelvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** The permission gate in front of the game screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    @Test
    public void allGranted_entersGameAndFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();

        assertEnteredGame(activity);
    }

    @Test
    public void permanentlyDenied_asksForSettings_thenEntersGameOnceGrantedThere() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);
        assertFalse(activity.isFinishing());

        // denied with no rationale to show: Android's "don't ask again"
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);
        assertFalse(activity.isFinishing());

        // back from the settings screen with the permissions granted there
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, Activity.RESULT_CANCELED, null);

        assertEnteredGame(activity);
    }

    private static void assertEnteredGame(PermissionActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GYSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
