package com.velvonex.sdk.logic;

import android.content.Context;
import android.content.Intent;

import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;

/**
 * The SDK's own login (email and guest accounts): the model's credentials go straight to the
 * account server, which reports 0 on success and 1 on failure.
 */
public class VelvonexLogin implements ILogin {

    /**
     * No outside sign-in screen is involved, so there is no result to take.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void login(Context context, Model model, ApiCallBack<LoginResult> callBack) {
        VelvonexHttpHelper.login(context, model, callBack);
    }
}
