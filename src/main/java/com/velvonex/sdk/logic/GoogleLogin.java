/*
 * Performs Google sign-in as an ILogin. login stores the activity and callback, builds a
 * GoogleApiClient on first use, launches the sign-in intent with request code 1 and shows a
 * progress dialog. The host must forward onActivityResult, which turns the returned intent into a
 * GoogleSignInResult and hands it to handleSignInResult. That method, like onConnectionFailed,
 * hides the dialog and reports through the stored callback, so login must run first because both
 * paths use mActivity and mApiCallBack.
 */
package com.velvonex.sdk.logic;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.core.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.utils.Log;

public class GoogleLogin implements ILogin, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient mGoogleApiClient;
    /**
     * onActivityResult ignores every other request code, so results for other requests never reach
     * the callback.
     */
    private static final int RC_SIGN_IN = 1;
    private BaseActivity mActivity;
    /**
     * Replaced on each login, so a result arriving after a second login goes to the newer
     * callback.
     */
    private ApiCallBack<LoginResult> mApiCallBack;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void login(Context context, Model model, ApiCallBack<LoginResult> loginCallBack) {
        Log.d("GoogleLogin login");
        // The context must be a BaseActivity, for startActivityForResult and the dialog methods;
        // any other type throws ClassCastException here.
        this.mActivity = (BaseActivity) context;
        mApiCallBack = loginCallBack;
        initGoogle();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        this.mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);

        this.mActivity.showMyDialog(R.string.velvonex_google_connect_process);
    }

    private void initGoogle() {
        // Built once with the activity from the first login; later logins reuse it even when their
        // activity differs.
        if (mGoogleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail() // 获取email
                    .requestProfile() //获取基础资料
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

        }
    }


    private void handleSignInResult(GoogleSignInResult result) {
        mActivity.hideMyDialog();
        // Success reports 18, with the display name as nickname, the email as user name and the
        // account id as openId. A null account reports 1, and a null or failed result reports 19.
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct == null){
                mApiCallBack.onFinished(1,
                        new com.velvonex.sdk.iapi.callback.LoginResult(new UserInfo(), "GoogleSignInAccount is null"));
                return;
            }
            Log.d("acct.getDisplayName() = " + acct.getDisplayName());
            Log.d("acct.getEmail() = " + acct.getEmail());
            Log.d("acct.getId() = " + acct.getId());

            UserInfo userInfo = new UserInfo();
            userInfo.setNickName(acct.getDisplayName()); //名称
            userInfo.setUserName(acct.getEmail());//邮箱
            userInfo.setOpenId(acct.getId());

            mApiCallBack.onFinished(18, new com.velvonex.sdk.iapi.callback.LoginResult(userInfo, ""));
        } else {
            mApiCallBack.onFinished(19, new com.velvonex.sdk.iapi.callback.LoginResult(new UserInfo(), "google login fail"));
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mActivity.hideMyDialog();
        Log.e("GoogleLogin onConnectionFailed : " + connectionResult.getErrorMessage());
        mApiCallBack.onFinished(19, new com.velvonex.sdk.iapi.callback.LoginResult(new UserInfo(), "google onConnectionFailed"));
    }
}
