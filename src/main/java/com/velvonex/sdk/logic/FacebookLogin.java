/*
 * Performs Facebook login as an ILogin. login initializes the Facebook SDK and this object's
 * CallbackManager, drops any current session, starts a read-permission login and registers a
 * callback that maps the outcome to a LoginResult. The host must forward onActivityResult here,
 * because the Facebook result reaches the registered callback only through mCallbackManager. The
 * context passed to login must be an Activity, since it is cast for the login call.
 */
package com.velvonex.sdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.utils.Log;

import java.util.Arrays;

public class FacebookLogin implements ILogin {
    private CallbackManager mCallbackManager;
    private LoginManager mLoginManager;
    private AccessToken mAccessToken;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires a prior login call, since mCallbackManager is created only in initFacebook.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void login(final Context context, Model model, final ApiCallBack<LoginResult> loginCallBack) {
        initFacebook(context);
        // A token left from an earlier session is logged out so the new login starts without it.
        if (mAccessToken != null){
            mLoginManager.logOut();
        }

        mLoginManager.setDefaultAudience(DefaultAudience.FRIENDS);
        mLoginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

        // The callback is registered after the login starts; this works because the result is
        // delivered later, when the host forwards onActivityResult.
        mLoginManager.logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "user_friends"));
        mLoginManager.registerCallback(mCallbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                Log.d("facebook login success");
                UserInfo userInfo = new UserInfo();
                String name;
                // Without a loaded profile, the Facebook user id is used as the name, so the
                // nickname, the user name and openId all hold the same id string.
                if (Profile.getCurrentProfile() == null) {
                    name = loginResult.getAccessToken().getUserId();
                } else {
                    name = Profile.getCurrentProfile().getName();
                }

                userInfo.setNickName(name);
                userInfo.setUserName(name);
                userInfo.setOpenId(loginResult.getAccessToken().getUserId());
                userInfo.setTempToken(loginResult.getAccessToken().getToken());

                // Success reports 16; cancel and error both report 17 and differ only in the
                // message.
                loginCallBack.onFinished(16, new com.velvonex.sdk.iapi.callback.LoginResult(userInfo, ""));
            }

            @Override
            public void onCancel() {
                Log.d("facebook login cancel");
                loginCallBack.onFinished(17, new com.velvonex.sdk.iapi.callback.LoginResult(new UserInfo(), "facebook login cancel"));
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("facebook login error, the reason is " + error.getMessage());
                loginCallBack.onFinished(17, new com.velvonex.sdk.iapi.callback.LoginResult(new UserInfo(), error.getMessage()));
            }
        });

    }


    private void initFacebook(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }

        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }

        if (mLoginManager == null) {
            mLoginManager = LoginManager.getInstance();
        }

        // Reread on every login so the check in login sees the current session.
        mAccessToken = AccessToken.getCurrentAccessToken();
    }
}
