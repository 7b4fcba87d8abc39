/*
 * Reads the AppsFlyer key once, in the constructor of a singleton created on first use. The first
 * getInstance call's context is the one used, and later calls see the same value even if the file
 * changes. A missing file leaves the key as "" and is only logged.
 */
package com.velvonex.sdk.configuration;

import android.content.Context;

import com.velvonex.sdk.utils.Log;

import java.io.IOException;
import java.util.Properties;

/**
 * Keys of the overseas services from the settings file.
 */
public class InternationalConfig {

    private static InternationalConfig instance;
    private String appsFlyerKey = "";

    private InternationalConfig(Context context) {
        try {
            Properties properties = CoreConfig.loadSettings(context);
            appsFlyerKey = properties.getProperty("appsflyer_key", "").trim();
        } catch (IOException e) {
            Log.e("InternationalConfig can not read " + CoreConfig.SETTINGS_FILE + ": " + e.getMessage());
        }
    }

    public static InternationalConfig getInstance(Context context) {
        if (instance == null) {
            instance = new InternationalConfig(context);
        }
        return instance;
    }

    public String getAppsFlyerKey() {
        return appsFlyerKey;
    }
}
