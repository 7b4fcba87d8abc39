/*
 * A singleton created on first use. Its value starts at the default and changes only when init
 * runs, so getDefaultPayPlatform returns 8 before any init. Each init call reads the settings file
 * again.
 */
package com.velvonex.sdk.configuration;

import android.content.Context;

import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.io.IOException;
import java.util.Properties;

/**
 * The pay platform used when the server asks for native pay (PayFactory's -999), from the
 * settings' default_pay_platform; 8 (Google Play) when missing or not a number.
 */
public class PayConfiguration {

    private static final int DEFAULT_PAY_PLATFORM = Constants.PayType.GOOGLE_PLAY;

    private static PayConfiguration instance;
    private int defaultPayPlatform = DEFAULT_PAY_PLATFORM;

    private PayConfiguration() {
    }

    public static PayConfiguration getInstance() {
        if (instance == null) {
            instance = new PayConfiguration();
        }
        return instance;
    }

    public void init(Context context) {
        try {
            Properties properties = CoreConfig.loadSettings(context);
            // The fallback is passed as the property default, so an absent key parses to 8. A
            // value such as "eight", or one that trims to "", throws NumberFormatException and is
            // handled below.
            defaultPayPlatform = Integer.parseInt(properties.getProperty("default_pay_platform",
                    String.valueOf(DEFAULT_PAY_PLATFORM)).trim());
        } catch (IOException | NumberFormatException e) {
            Log.e("PayConfiguration can not read default_pay_platform: " + e.getMessage());
            // The failed parse assigned nothing, so without this reset a value from an earlier
            // init would stay. This line forces 8.
            defaultPayPlatform = DEFAULT_PAY_PLATFORM;
        }
    }

    public int getDefaultPayPlatform() {
        return defaultPayPlatform;
    }
}
