package com.velvonex.sdk.utils;

/**
 * SDK logging under the tag "VelvonexSDK". Debug lines are printed only while Constants.DEBUG is
 * set (the settings' debug_mode, or setDebugModel); warnings and errors always are.
 */
public class Log {

    private static final String TAG = "VelvonexSDK";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (Constants.DEBUG) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
