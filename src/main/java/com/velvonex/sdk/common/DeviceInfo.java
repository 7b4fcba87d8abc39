package com.velvonex.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Facts about the device and the game app that requests carry. The device UUID is made once and
 * kept in the "velvonex_file" preferences.
 */
public class DeviceInfo {

    private static final String DEVICE_UUID = "device_uuid";

    private static DeviceInfo instance;
    private Context mContext;

    private DeviceInfo(Context context) {
        mContext = context.getApplicationContext();
    }

    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * Random on first use and the same afterwards, until the app's data is cleared.
     */
    public String getDeviceUUID() {
        String uuid = FileUtil.getStringFromSharedPreferences(mContext, DEVICE_UUID, "velvonex_file");
        if ("".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
            FileUtil.saveToSharedPreferences(mContext, DEVICE_UUID, uuid, "velvonex_file");
        }
        return uuid;
    }

    /**
     * The device facts as JSON text (a form field "extra_data").
     */
    public String getDeviceInfoNew() {
        return getDeviceInfoNewAgain().toString();
    }

    /**
     * The device facts as a JSON object: device_id, os, os_version, sdk_int, brand, manufacturer,
     * model, language, screen ("widthxheight" pixels), package_name, app_version and ip (the
     * address the last getIPAddress call found, "" before).
     */
    public JSONObject getDeviceInfoNewAgain() {
        JSONObject device = new JSONObject();
        try {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            device.put("device_id", getDeviceUUID());
            device.put("os", "android");
            device.put("os_version", Build.VERSION.RELEASE);
            device.put("sdk_int", Build.VERSION.SDK_INT);
            device.put("brand", Build.BRAND);
            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);
            device.put("language", StringUtil.getLocalLanguage());
            device.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
            device.put("package_name", mContext.getPackageName());
            device.put("app_version", getAppVersion());
            device.put("ip", StringUtil.getStoredIPAddress());
        } catch (JSONException e) {
            Log.e("DeviceInfo getDeviceInfoNewAgain, " + e.getMessage());
        }
        return device;
    }

    private String getAppVersion() {
        try {
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
