/*
 * Runs a web checkout page inside a WebViewBase and answers that page's bridge calls. The
 * launching Intent supplies the PayInfo under "action_params" and the page address under
 * "web_pay_url". The page reads device, user, game, product and role data as strings from the
 * getters, gets signatures from getSign, and starts a native payment through pay(), which hands
 * off to the shared PayAction. A result comes back through notifyPayResult, which shows a result
 * dialog and then reports to the game callback, or through MHandler, which closes the screen. The
 * close button, Back and the page's exit call all open the same quit dialog.
 */
package com.velvonex.sdk.ui.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.velvonex.sdk.action.PayAction;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.event.PayEvent;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.IPageLoader;
import com.velvonex.sdk.iapi.common.WebViewCallInterface;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.UrlParamsUtil;
import com.velvonex.sdk.widget.DialogHelper;
import com.velvonex.sdk.widget.WebViewBase;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity implements WebViewCallInterface, IPageLoader, View.OnClickListener {

    private Context         mContext;
    private WebViewBase     mWebViewBase;
    private ImageView       mClose;
    private PayInfo         mPayInfo;
    private IPayAction      mPayAction;
    private String          webUrl;
    /**
     * Time in milliseconds of the last accepted pay() call; starting at 0 lets the first call
     * through.
     */
    private long            clickLockTime = 0;
    private RelativeLayout  mErrorLayout;
    /**
     * Passed to initIPay so the payment flow can close this screen by posting a message; it is
     * created with the activity, so it runs on the main thread.
     */
    private MHandler        finishHandler = new MHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_web_pay);
        // initVariable must run first, because initListener and initView use the views and URL it
        // looks up.
        initVariable();
        initListener();
        initView();
    }

    @Override
    public void initVariable() {
        mContext = this;
        mWebViewBase = findViewById(R.id.web_view);
        mWebViewBase.setWebViewCallInterface(this);
        mWebViewBase.setIPageLoader(this);
        mErrorLayout = findViewById(R.id.error_layout);
        mClose = findViewById(R.id.close);
        // pay(), getGameProduct and getRole read this object without null checks, so the launching
        // Intent must carry it.
        mPayInfo = (PayInfo) getIntent().getSerializableExtra("action_params");
        webUrl = getIntent().getStringExtra("web_pay_url");
        mPayAction = PayAction.getInstance();
    }

    @Override
    public void initListener() {
        mClose.setOnClickListener(this);
        mErrorLayout.setOnClickListener(this);
    }

    @Override
    public void initView() {
        mWebViewBase.loadUrl(webUrl);
    }

    @Override
    public void pay(final int platform,String orderInfo) {
        Log.d("clickLockTime = " + clickLockTime);
        Log.d("PayActivity pay " + (System.currentTimeMillis() - clickLockTime));
        // Ignores repeat calls within 5000 ms. With an accepted call at t=10000, a call at t=13000
        // gives gap 3000 and is dropped, while one at t=15000 gives gap 5000 and goes through. The
        // first call compares against 0, so it always passes.
        long gap = System.currentTimeMillis() - clickLockTime;
        if(gap < 5000) {
            Log.d("twice click last than 5 second");
            return;
        }
        clickLockTime = System.currentTimeMillis();

        // Bridge calls may arrive off the main thread, so payment setup is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The platform value that initIPay returns, not the one requested, is written into
                // mPayInfo. startPay and later getGameProduct calls use that value.
                int initedplatform = mPayAction.initIPay(platform, PayActivity.this.finishHandler);
                mPayInfo.setPlatform(initedplatform);
                mPayAction.startPay(mContext, mPayInfo, mPayAction.getGamePayCallback());
            }
        });
    }

    /**
     * Builds a new quit dialog on each call. The confirm button only closes the dialog and leaves
     * the page open. The cancel button reports code 201 to the game callback and ends the
     * activity.
     */
    private void showPayQuitDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.velvonex_dialog_pay_quit_style);
        View view = LayoutInflater.from(mContext).inflate(R.layout.velvonex_dialog_pay_quit,null);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialog.setCancelable(true);
        Button confirm = view.findViewById(R.id.velvonex_confirm);
        Button cancel = view.findViewById(R.id.velvonex_cancel);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 201: payment cancelled by the user
                mPayAction.getGamePayCallback().onFinished(201, new PayResult(new JSONObject(),""));
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Expects JSON such as {"status_code":1,"msg":"ok"}. Status 1 tells PayAction's observers
     * about the success and uses result code 200. Any other status uses 202. A missing key or
     * malformed JSON raises JSONException, which is caught, so no dialog or callback follows and
     * the screen stays open.
     */
    @Override
    public void notifyPayResult(final String resultStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("notifyPayResult, call from js, the params is " + resultStatus);
                try {
                    // Broadcast before parsing, so it is sent even when parsing fails.
                    EventObservable.getInstance().notifyObservers(new EventMessage(PayEvent.Code.SEND_EVENT,mContext));
                    JSONObject object = new JSONObject(resultStatus);
                    final int status_code = object.getInt("status_code");
                    final String msg = object.getString("msg");
                    int resultCode;
                    if (status_code == 1) {
                        mPayAction.notifyObserverPaySuccess(mPayInfo);
                        resultCode = 200;
                    }else{
                        resultCode = 202;
                    }
                    DialogHelper.showPayResultDialog(mContext, resultCode, object.getString("msg"),
                            new DialogHelper.CountdownListener() {
                                @Override
                                public void onFinished() {
                                    // The game callback fires only after the result dialog's
                                    // countdown ends, and then the activity finishes.
                                    mPayAction.getGamePayCallback().onFinished(resultCode, new PayResult(new JSONObject(), msg));
                                    PayActivity.this.finish();
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public String getDevice(){
        return new Model(this).getDevice().toString();
    }

    /**
     * Sets the current account's uid and session id as the user id and access token, then
     * serializes the Model's user section for the page.
     */
    @Override
    public String getUser_2() {
        Model model = new Model(this);
        Model.User user = model.getUser();
        user.setUser_id(AccountManager.newInstance(this).getUser().getUid());
        user.setAccess_token(AccountManager.newInstance(this).getUser().getSessionId());
        return model.getUser().toString();
    }

    @Override
    public String getTime(){
        return new Model(this).getTime().toString();
    }

    /**
     * Turns the page's JSON into a Model with Gson and returns the signature UrlParamsUtil
     * computes over it.
     */
    @Override
    public String getSign(String params) {
        Gson gson = new Gson();
        Model param = gson.fromJson(params, Model.class);
        String sign = UrlParamsUtil.getSign(this, param);
        Log.d("getSign = " + sign);
        return sign;
    }

    @Override
    public String getGame(){
        return new Model(this).getGame().toString();
    }

    /**
     * Copies the order fields from mPayInfo into a fresh Model. The platform is written as a
     * string, so platform 3 becomes "3". Only the game_product section is returned.
     */
    @Override
    public String getGameProduct() {
        Model model = new Model(this);
        model.getPayments_channel().setPayments_channel_id("" + mPayInfo.getPlatform());
        model.getGame_product().setOut_trade_no(mPayInfo.getOrderId());
        model.getGame_product().setCurrency_amount(mPayInfo.getAmount());
        model.getGame_product().setCurrency_code(mPayInfo.getCurrencyCode());
        model.getGame_product().setProduct_id(mPayInfo.getVelvonexProductId());
        model.getGame_product().setProduct_name(mPayInfo.getProductName());
        model.getGame_product().setProduct_count(mPayInfo.getCount());
        model.getGame_product().setRequest_url(mPayInfo.getNotifyUrl());
        return model.getGame_product().toString();
    }

    /**
     * Role fields come from mPayInfo's RoleInfo, which must be non-null.
     */
    @Override
    public String getRole(){
        Model model = new Model(this);
        model.getRole().setRole_name(mPayInfo.getRoleInfo().getRoleName());
        model.getRole().setRole_level(mPayInfo.getRoleInfo().getRoleLevel());
        model.getRole().setRole_server_id(mPayInfo.getRoleInfo().getServerId());
        model.getRole().setRole_server_name(mPayInfo.getRoleInfo().getServerName());
        model.getRole().setRole_id(mPayInfo.getRoleInfo().getRoleId());
        return model.getRole().toString();
    }

    @Override
    public void callExit() {
        showPayQuitDialog();
    }

    @Override
    public String getChannelPlatform() {
        return new Model(this).getChannel_platform().toString();
    }

    @Override
    public void showToast(String msg) {
        UIUtil.showLongToast(mContext,msg);
    }

    /**
     * The key must be one of PayEvent.map's keys; the event code it maps to is broadcast.
     */
    @Override
    public void onEvent(String key, String params) {
        EventObservable.getInstance().notifyObservers(new EventMessage(PayEvent.map.get(key).intValue(),this));
    }

    /**
     * Pairs with onPageStarted: the loading dialog shown when a page starts is hidden when it
     * finishes.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        hideMyDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        showMyDialog(R.string.velvonex_load_web_process);
    }

    @Override
    public void onPageError(WebView view, WebResourceRequest request, WebResourceError error) {
        mWebViewBase.loadUrl("about:blank"); // 避免出现默认的错误界面
        // The error layout replaces the web view; tapping it (see onClick) restores the view and
        // reloads webUrl.
        mErrorLayout.setVisibility(View.VISIBLE);
        mWebViewBase.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            showPayQuitDialog();
        } else if (id == R.id.error_layout) {
            mWebViewBase.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.INVISIBLE);
            mWebViewBase.loadUrl(webUrl);
        }
    }

    /**
     * Forwards only the request codes that PayAction claims, such as results from activities it
     * launched for payment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass().getSimpleName() + " handle activity result, resultCode = " + resultCode);
        if(mPayAction.isHandleActivityResult(requestCode)) {
            Log.d(getClass().getSimpleName() + " payAction " + mPayAction + " handle activity result");
            mPayAction.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        showPayQuitDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the page has history, Back moves within it. Otherwise the default key handling
        // reaches onBackPressed, which shows the quit dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebViewBase.canGoBack()) {
            Log.e("mWebViewBase.goBack........");
            mWebViewBase.goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources after the activity is torn down.
        mWebViewBase.destroy();
    }

    /**
     * Holds the activity only weakly, so a pending message does not keep a closed screen in
     * memory. Any message finishes the activity if it still exists.
     */
    private static class MHandler extends Handler {
        WeakReference<PayActivity> payActivityWeakReference;

        public MHandler(PayActivity payActivity) {
            payActivityWeakReference = new WeakReference<PayActivity>(payActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            PayActivity payActivity = payActivityWeakReference.get();
            if (payActivity != null) {
                payActivity.finish();
            }
        }
    }
}
