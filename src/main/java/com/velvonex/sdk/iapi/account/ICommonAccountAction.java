package com.velvonex.sdk.iapi.account;

import android.content.Context;

import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.iapi.IAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;

/**
 * The account calls the SDK facade makes.
 */
public interface ICommonAccountAction extends IAction {

    void invokeLoginUI(Context context, ApiCallBack<LoginResult> listener);

    /**
     * Reports 20 when done.
     */
    void logout(Context context, ApiCallBack<LoginResult> apiCallBack);

    void onLoginRsp(User user);

    /**
     * -1 when no user is stored.
     */
    int getUserType(Context context);
}
