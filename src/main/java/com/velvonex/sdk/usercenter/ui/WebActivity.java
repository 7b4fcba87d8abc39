/*
 * Hosts a web page inside a WebViewBase and answers the page's bridge calls through
 * WebViewCallInterface. onCreate builds the view, registers this activity as its callback and
 * shows it, then runs the three init hooks. initView loads the address passed in the
 * USER_CENTER_URL intent extra. Most getters build a fresh Model from this activity and return one
 * section of it as text, while callExit and onEvent forward events to the shared EventObservable.
 */
package com.velvonex.sdk.usercenter.ui;

import android.os.Bundle;

import com.google.gson.Gson;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.event.PayEvent;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.common.WebViewCallInterface;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParamsUtil;
import com.velvonex.sdk.widget.WebViewBase;

public class WebActivity extends BaseActivity implements WebViewCallInterface {

    private WebViewBase mWebViewBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebViewBase = new WebViewBase(this);
        // The callback is registered before initView loads the page, so bridge calls from the page
        // already reach this activity.
        mWebViewBase.setWebViewCallInterface(this);
        setContentView(mWebViewBase);
        initVariable();
        initListener();
        initView();
    }

    @Override
    public void initView() {
        String userCenterUrl = getIntent().getStringExtra(Constants.ParamsKey.USER_CENTER_URL);
        mWebViewBase.loadUrl(userCenterUrl);
    }

    @Override
    public void initVariable() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public String getChannelPlatform() {
        return new Model(this).getChannel_platform().toString();
    }


    @Override
    public String getDevice() {
        return new Model(this).getDevice().toString();
    }

    @Override
    public String getUser_2() {
        Model model = new Model(this);
        Model.User user = model.getUser();
        // Copies the signed-in account's uid and session id onto the Model's user; the returned
        // text carries them only if getUser hands back the same object on both calls.
        user.setUser_id(AccountManager.newInstance(this).getUser().getUid());
        user.setAccess_token(AccountManager.newInstance(this).getUser().getSessionId());
        return model.getUser().toString();
    }

    @Override
    public String getTime() {
        return new Model(this).getTime().toString();
    }
    @Override
    public String getSign(String json) {
        // The page sends its parameters as JSON, and Gson turns them into a Model so that
        // UrlParamsUtil can compute the signature from it.
        String sign = UrlParamsUtil.getSign(WebActivity.this, new Gson().fromJson(json, Model.class));
        Log.d("getSign = " + sign);
        return sign;
    }


    @Override
    public String getGame() {
        return new Model(this).getGame().toString();
    }

    @Override
    public String getGameProduct() {
        return null;
    }

    @Override
    public String getRole() {
        return null;
    }

    @Override
    public void callExit() {
        // Observers receive SEND_EVENT, with this activity attached, before the activity finishes.
        EventObservable.getInstance().notifyObservers(new EventMessage(PayEvent.Code.SEND_EVENT, this));
        finish();
    }

    @Override
    public void pay(int payType, String json) {

    }

    @Override
    public void notifyPayResult(String jsonStr) {

    }

    @Override
    public void onEvent(String type, String params) {
        // The page's event type string is translated through PayEvent.map into the code that
        // observers receive.
        EventObservable.getInstance().notifyObservers(new EventMessage(PayEvent.map.get(type), this));
    }

    @Override
    public void showToast(String msg) {
        UIUtil.showLongToast(this, msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the web view, created in onCreate, after the superclass teardown.
        mWebViewBase.destroy();
    }
}
