/*
 * Gates entry into the game on runtime permissions. onCreate checks that every permission in
 * permissionList is held. If they are, it starts the activity named by NEXT_ACTIVIGY_CLASS and
 * finishes. Otherwise it asks through EasyPermissions with PERMISSION_REQUEST. EasyPermissions
 * receives the forwarded results, re-runs reqestPermisstions through @AfterPermissionGranted once
 * all are granted, and otherwise calls onPermissionsDenied, which either asks again or opens the
 * app settings dialog.
 */
package com.pelvero;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private final String rationaleString = "遊戲需要您授權访问這些權限才能進行";
    /**
     * All five must be granted together; hasPermissions is checked against the whole array.
     */
    private String [] permissionList =   {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Resolved with Class.forName at runtime, so it must be the fully qualified name of an
     * activity in this app.
     */
    private String NEXT_ACTIVIGY_CLASS = "com.pelvero.GYSplashActivity";
    private final int PERMISSION_REQUEST = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        reqestPermisstions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions splits the results into granted and denied lists and dispatches them to
        // the callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Entering the game after a grant happens through this annotation, since onPermissionsGranted
     * is empty.
     */
    @AfterPermissionGranted(PERMISSION_REQUEST)
    private void reqestPermisstions(){
        if(EasyPermissions.hasPermissions(this, permissionList)){
            enterGame();
        }else{
            List<String> pList = new ArrayList<String>();
            for (String s : permissionList){
                pList.add(s);
            }
            EasyPermissions.requestPermissions(this,rationaleString, PERMISSION_REQUEST, permissionList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user may have changed permissions in settings, so the whole check restarts.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // back from the app settings screen: check the permissions again
           reqestPermisstions();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    private void enterGame(){
        try {
            Class<?> enterClass = Class.forName(NEXT_ACTIVIGY_CLASS);
            Intent intent = new Intent( this, enterClass);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // finish sits outside the try, so this activity closes even when the class lookup fails.
        this.finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // With "don't ask again" set, a new request gets no prompt, so the user is sent to
        // settings with each denied permission name listed on its own line.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            String rationale = "以下權限是遊戲所必須到：";
            for (String p : perms) {
                rationale += "\n" + p;
            }
            new AppSettingsDialog.Builder(this)
                    .setTitle("Go to Setting")
                    .setRationale(rationale)
                    .build()
                    .show();
        }else{
            // A plain denial is asked again at once.
            reqestPermisstions();
        }
    }
    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            reqestPermisstions();
        }
    }
}
