package com.velvonex.sdk.logic;

import android.content.Context;

import com.velvonex.sdk.utils.FileUtil;

/*
 * keeps the order of a paid purchase that the server has not confirmed yet, one per platform
 */
public class PayManager {

    private static final String OMIT_ORDER = "velvonex_omit_order_";

    private Context mContext;

    private PayManager(Context context) {
        mContext = context;
    }

    /**
     * Holds no state besides the context, so each call returns a new instance for that context.
     */
    public static PayManager newInstance(Context context) {
        return new PayManager(context);
    }

    /**
     * "" when no order is stored for the platform.
     */
    public String getStoredOmitOrder(int platform) {
        return FileUtil.getStringFromSharedPreferences(mContext, OMIT_ORDER + platform, "velvonex_file");
    }

    public void saveOmitOrder(int platform, String order) {
        FileUtil.saveToSharedPreferences(mContext, OMIT_ORDER + platform, order, "velvonex_file");
    }

    public void clearStoredOmitOrder(int platform) {
        FileUtil.removeValueFromSharedPreferences(mContext, OMIT_ORDER + platform, "velvonex_file");
    }
}
