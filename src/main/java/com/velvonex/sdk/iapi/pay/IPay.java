package com.velvonex.sdk.iapi.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;

/**
 * One pay platform, handed out by PayFactory.
 */
public interface IPay {

    boolean isHandleActivityResult(int requestCode);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Any message sent to the handler closes the pay screen; null when no screen is open.
     */
    void setUIHandler(Handler handler);

    int getPlatformCode();

    /**
     * Reports 200 paid, 201 cancelled or 202 failed.
     */
    void pay(Context context, PayInfo payInfo, ApiCallBack<PayResult> apiCallBack);
}
