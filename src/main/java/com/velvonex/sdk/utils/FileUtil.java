/*
 * Thin wrappers over SharedPreferences. Each call opens the named file in MODE_PRIVATE through
 * getPreferences, so a value is read back only with the same file name and key.
 */
package com.velvonex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the private SharedPreferences file named by the caller.
 */
public class FileUtil {

    private static SharedPreferences getPreferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" (never null) when the key is absent.
     */
    public static String getStringFromSharedPreferences(Context context, String key, String file) {
        return getPreferences(context, file).getString(key, "");
    }

    public static void saveToSharedPreferences(Context context, String key, String value, String file) {
        // apply() updates the in-memory copy at once and writes to disk in the background. A read
        // right after the save sees the new value, but no write failure is reported to the caller.
        getPreferences(context, file).edit().putString(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, boolean value, String file) {
        getPreferences(context, file).edit().putBoolean(key, value).apply();
    }

    /**
     * false when the key is absent.
     */
    public static boolean getBooleanFromSharedPreferences(Context context, String key, String file) {
        return getPreferences(context, file).getBoolean(key, false);
    }

    public static void removeValueFromSharedPreferences(Context context, String key, String file) {
        getPreferences(context, file).edit().remove(key).apply();
    }
}
