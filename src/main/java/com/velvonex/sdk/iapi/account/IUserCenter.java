/*
 * Lifecycle of the float window: init, show, hide and release, plus activity results. Show, hide
 * and release may throw any Exception.
 */
package com.velvonex.sdk.iapi.account;

import android.content.Context;
import android.content.Intent;

/**
 * The user center float window.
 */
public interface IUserCenter {

    void init(Context context);

    void showFloatWindow(Context context) throws Exception;

    void hideFloatWindow(Context context) throws Exception;

    void release() throws Exception;

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
