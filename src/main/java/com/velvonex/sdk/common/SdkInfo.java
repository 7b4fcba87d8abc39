package com.velvonex.sdk.common;

import android.content.Context;

import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.utils.Log;

import java.io.IOException;
import java.util.Properties;

/**
 * Debug mode and SDK version from the settings file. A missing file gives debug off and an empty
 * version; reporting that is left to the action configuration.
 */
public class SdkInfo {

    private static SdkInfo instance;

    private boolean debugModel;
    private String sdkVersion = "";

    private SdkInfo(Context context) {
        try {
            Properties properties = CoreConfig.loadSettings(context);
            debugModel = Boolean.parseBoolean(properties.getProperty("debug_mode", "false").trim());
            sdkVersion = properties.getProperty("sdk_version", "").trim();
        } catch (IOException e) {
            Log.e("SdkInfo can not read " + CoreConfig.SETTINGS_FILE + ": " + e.getMessage());
        }
    }

    public static SdkInfo newInstance(Context context) {
        if (instance == null) {
            instance = new SdkInfo(context);
        }
        return instance;
    }

    public boolean getDebugModel() {
        return debugModel;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
