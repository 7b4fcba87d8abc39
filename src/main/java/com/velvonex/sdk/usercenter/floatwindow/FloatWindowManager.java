package com.velvonex.sdk.usercenter.floatwindow;

import android.content.Context;

import com.velvonex.sdk.usercenter.bean.UserCenterItem;

import java.util.ArrayList;

/**
 * Puts the float view on screen and takes it off. show() while it is shown does nothing.
 */
public class FloatWindowManager {

    private Context mContext;
    private ArrayList<UserCenterItem> mItems;
    private FloatView mFloatView;

    public FloatWindowManager(Context context, ArrayList<UserCenterItem> items) {
        mContext = context;
        mItems = items;
    }

    public void show() {
        if (mFloatView == null) {
            mFloatView = new FloatView(mContext, mItems);
        }
        mFloatView.show();
    }

    public void hide() {
        if (mFloatView != null) {
            mFloatView.dismiss();
            mFloatView = null;
        }
    }
}
