package com.velvonex.sdk.iapi.account;

import android.content.Context;
import android.content.Intent;

import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;

/**
 * One way of logging in. The screen that started it forwards its activity results here.
 */
public interface ILogin {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void login(Context context, Model model, ApiCallBack<LoginResult> callBack);
}
