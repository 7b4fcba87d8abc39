package com.velvonex.sdk.facebooksocial.util;

/**
 * Debug log of the Facebook social dialog, through the SDK's Log.
 */
public class Log {

    public static void d(String msg) {
        com.velvonex.sdk.utils.Log.d(msg);
    }
}
