package com.velvonex.sdk.configuration;

import android.content.Context;

import com.velvonex.sdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's identity from the settings file (assets/velvonex_sdk.properties): app id, channel,
 * pay sign, analysis id, the key requests are signed with, and the server address. Each value is
 * "" when the file or the key is missing.
 */
public class CoreConfig {

    public static final String SETTINGS_FILE = "velvonex_sdk.properties";

    private static CoreConfig instance;
    private Properties properties;

    private CoreConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * The first call reads the settings file and later calls share what it read.
     */
    public static CoreConfig getInstance(Context context) {
        if (instance == null) {
            Properties properties;
            try {
                properties = loadSettings(context);
            } catch (IOException e) {
                Log.e("CoreConfig can not read " + SETTINGS_FILE + ": " + e.getMessage());
                properties = new Properties();
            }
            instance = new CoreConfig(properties);
        }
        return instance;
    }

    /**
     * Reads the settings file from the app's assets; throws when it is missing.
     */
    public static Properties loadSettings(Context context) throws IOException {
        Properties properties = new Properties();
        InputStream in = context.getAssets().open(SETTINGS_FILE);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    private String get(String key) {
        return properties.getProperty(key, "").trim();
    }

    public String getAppId() {
        return get("app_id");
    }

    public String getPaySign() {
        return get("pay_sign");
    }

    public String getVelvonexChannel() {
        return get("channel");
    }

    public String getAnalysisId() {
        return get("analysis_id");
    }

    public String getSignKey() {
        return get("sign_key");
    }

    /**
     * Scheme, host and port the requests go to instead of the built-in hosts; "" when unset.
     */
    public String getServerAddress() {
        return get("server_address");
    }
}
