/*
 * Holds one UserCenter, which the constructor creates and inits with the given context before any
 * other method can run. The init call is not wrapped in try, so a failure there does reach the
 * caller. The float window calls reuse the stored context, and onActivityResult passes its
 * arguments through unchanged.
 */
package com.velvonex.sdk.adpater;

import android.content.Context;
import android.content.Intent;

import com.velvonex.sdk.iapi.account.IUserCenter;
import com.velvonex.sdk.usercenter.UserCenter;
import com.velvonex.sdk.utils.Log;

/**
 * Keeps the game context for the user center and turns its failures into log lines, so the
 * facade's calls never throw.
 */
public class UserCenterAdapter {

    /**
     * Kept so that both float window calls target the context the adapter was built with.
     */
    private Context mContext;
    private IUserCenter mUserCenter;

    public UserCenterAdapter(Context context) {
        mContext = context;
        mUserCenter = new UserCenter();
        mUserCenter.init(context);
    }

    public void showFloatWindow() {
        try {
            mUserCenter.showFloatWindow(mContext);
        } catch (Exception e) {
            Log.e("UserCenterAdapter showFloatWindow fail, " + e);
        }
    }

    public void hideFloatWindow() {
        try {
            mUserCenter.hideFloatWindow(mContext);
        } catch (Exception e) {
            Log.e("UserCenterAdapter hideFloatWindow fail, " + e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            mUserCenter.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.e("UserCenterAdapter onActivityResult fail, " + e);
        }
    }
}
