/*
 * Declares the account requests behind the login screens. Each request reports through an
 * ApiCallBack carrying a LoginResult, except switchAccount, which takes only a context.
 */
package com.velvonex.sdk.iapi;

import android.content.Context;

import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.account.ICommonAccountAction;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;

/**
 * The account action the screens use: the facade's calls plus the login, register, password and
 * bind requests.
 */
public interface IAccountAction extends ICommonAccountAction {

    /**
     * The only request here that returns something: an ILogin, which the calling screen can hand
     * its activity results to.
     */
    ILogin login(Context context, Model model, int loginType, ApiCallBack<LoginResult> apiCallBack);

    void guestLogin(Context context, Model model, ApiCallBack<LoginResult> apiCallBack);

    void otherPlatformLogin(Context context, Model model, ApiCallBack<LoginResult> apiCallBack);

    void register(Context context, Model model, ApiCallBack<LoginResult> apiCallBack);

    /**
     * Takes no callback, so the caller gets no result back from it.
     */
    void switchAccount(Context context);

    void requestVerificationCode(Context context, Model model, ApiCallBack<LoginResult> apiCallBack);

    void changePassword(Context context, Model model, ApiCallBack<LoginResult> apiCallBack);

    void forgetPassword(Context context, Model model, ApiCallBack<LoginResult> apiCallBack);

    void bindAccount(Context context, Model model, ApiCallBack<LoginResult> apiCallBack);
}
