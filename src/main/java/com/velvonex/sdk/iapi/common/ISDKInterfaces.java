/*
 * Declares the SDK's public contract: account calls (init, login, logout), payment, exit, tracking
 * and data upload, configuration getters, Facebook social actions, and hooks whose signatures
 * match Android's Activity lifecycle and onActivityResult callbacks. Calls that produce an outcome
 * return it through an ApiCallBack typed to their result class (InitResult, LoginResult,
 * PayResult, ExitResult or FacebookResult) rather than as a return value.
 */
package com.velvonex.sdk.iapi.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;

import java.util.ArrayList;

public interface ISDKInterfaces {

    void init(Context context, ApiCallBack<InitResult> initCallBack);

    /**
     * The final modifier on an interface method parameter is not part of the contract, so
     * implementations may omit it.
     */
    void login(final ApiCallBack<LoginResult> loginCallBack);

    void logout(ApiCallBack<LoginResult> loginCallBack);

    void pay(PayInfo payInfo, ApiCallBack<PayResult> payCallBack);

    void exit(ApiCallBack<ExitResult> exitCallback);

    void onLoginRsp(User user);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onStop();

    void onResume();

    void onPause();

    void onDestroy();

    /**
     * Same signature as Activity.onActivityResult, so a host activity can pass its arguments
     * straight through.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setDebugModel(boolean isDebug);

    void uploadUserData(Bundle bundle);

    void trackEvent(String eventId);

    int getUserType();

    String getPaySign();

    void getIPAddress();

    String getChannelId();

    String getAppId();

    boolean getDebugModel();

    void showFacebookSocialDialog(RoleInfo roleInfo, ApiCallBack<FacebookResult> callBack);

    void facebookShare(String url, String title, String summary, String imageUrl, ApiCallBack<FacebookResult> callBack);

    void getInvitableFriends(ApiCallBack<FacebookResult> callBack);

    /**
     * The four-argument inviteFriend below overloads this one and adds a list of selected
     * companions.
     */
    void inviteFriend(String message, String imageUrl, ApiCallBack<FacebookResult> callBack);

    void facebookInvite(String appLinkUrl, String previewImageUrl);

    void inviteFriend(String message, String imageUrl, ArrayList<String> selectedCompanions, ApiCallBack<FacebookResult> callBack);

}
