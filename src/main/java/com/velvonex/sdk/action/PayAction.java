/*
 * Runs the payment flow of the SDK and wraps the pay HTTP requests. invokePayUI asks the server
 * for the default pay type, then either opens the web pay screen or builds an IPay for the default
 * platform and pays through it. Once chosen, that IPay, kept in a field, owns activity results and
 * pay calls. One shared instance holds the game context, set once, and the game's pay callback.
 * Pending orders per platform are stored through PayManager, and a successful payment can be
 * broadcast to observers with its amount and product details.
 */
package com.velvonex.sdk.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.configuration.PayConfiguration;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.logic.PayFactory;
import com.velvonex.sdk.logic.PayManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.observer.ObserverManager;
import com.velvonex.sdk.ui.pay.PayActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.UIUtil;

import java.util.HashMap;

public class PayAction implements IPayAction {

    /**
     * Set by invokePayUI and handed out through getGamePayCallback to code that finishes the
     * payment later.
     */
    private ApiCallBack<PayResult> gamePayCallback;
    /**
     * Null until initIPay runs; startPay needs it, and once set it decides which activity results
     * this action takes.
     */
    private IPay iPay;
    private static PayAction instance;
    private Context mGameContext;
    public static final int PAY_REQUEST_CODE = 1001;


    public static IPayAction getInstance() {
        if (instance == null) {
            instance = new PayAction();
        }
        return instance;
    }

    @Override
    public void setGameContext(Context context) {
        // The first context is kept and PayConfiguration is initialised with it once; later calls
        // change nothing.
        if(this.mGameContext == null) {
            this.mGameContext = context;
            PayConfiguration.getInstance().init(context);
        }
    }

    @Override
    public Context getGameContext() {
        return mGameContext;
    }

    @Override
    public int getActionRequestCode() {
        return PAY_REQUEST_CODE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only forwarded to the IPay; with no IPay, or when it does not claim the
        // code, nothing happens here.
        if(iPay != null && iPay.isHandleActivityResult(requestCode)) {
            iPay.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isHandleActivityResult(int requestCode) {
        // Before initIPay only 1001 is claimed; after it the IPay's own rule replaces that check,
        // so 1001 matches only if the IPay accepts it.
        if(iPay != null ) {
            return iPay.isHandleActivityResult(requestCode);
        }
        return requestCode == PAY_REQUEST_CODE;
    }

    @Override
    public void getOrderInfo(Model model, ApiCallBack<PayResult> apiCallBack) {
        VelvonexHttpHelper.getOrderInfo(mGameContext,model,apiCallBack);
    }

    @Override
    public int initIPay(int channel, Handler handler) {
        // Replaces any earlier IPay; the returned platform code is what callers store in PayInfo.
        iPay = PayFactory.getIpayInstance(channel);
        iPay.setUIHandler(handler);
        return iPay.getPlatformCode();
    }

    @Override
    public void startPay(Context context ,PayInfo payInfo, ApiCallBack<PayResult> apiCallBack) {
        // initIPay must have run first so that iPay is set.
        iPay.pay(context,payInfo, apiCallBack);
    }

    @Override
    public boolean hasOmitOrder(int platform) {
        // A stored empty string counts as no pending order; any other value, the same one
        // getOmitOrder returns, counts as one.
        boolean result = !"".equals(PayManager.newInstance(mGameContext).getStoredOmitOrder(platform));
        Log.d("PayAction hasOmitOrder = " + result);
        return result;
    }

    @Override
    public String getOmitOrder(int platform) {
        return PayManager.newInstance(mGameContext).getStoredOmitOrder(platform);
    }

    @Override
    public void saveOmitOrder(int platform, String orderId) {
        PayManager.newInstance(mGameContext).saveOmitOrder(platform, orderId);
    }

    @Override
    public void confirmOrderInfo(Model model,ApiCallBack<PayResult> confirmOrderCallback) {
        VelvonexHttpHelper. confirmOrderInfo(mGameContext,model, confirmOrderCallback);
    }

    @Override
    public void clearOmitOrder(int platform) {
        PayManager.newInstance(mGameContext).clearStoredOmitOrder(platform);
    }

    @Override
    public ApiCallBack<PayResult> getGamePayCallback() {
        return gamePayCallback;
    }

    @Override
    public Model createOrderParams(PayInfo payInfo) {
        Model model = new Model(mGameContext);
        // The user's uid and session id must already be set in AccountManager; the channel id is
        // the platform as a decimal string, so platform 5 is sent as "5".
        model.getUser().setUser_id(AccountManager.newInstance(mGameContext).getUser().getUid());
        model.getUser().setAccess_token(AccountManager.newInstance(mGameContext).getUser().getSessionId());
        model.getPayments_channel().setPayments_channel_id(payInfo.getPlatform() + "");
        model.getGame_product().setOut_trade_no(payInfo.getOrderId());
        model.getGame_product().setCurrency_amount(payInfo.getAmount());
        model.getGame_product().setCurrency_code(payInfo.getCurrencyCode());
        model.getGame_product().setProduct_id(payInfo.getVelvonexProductId());
        model.getGame_product().setProduct_name(payInfo.getProductName());
        model.getGame_product().setProduct_count(payInfo.getCount());
        model.getGame_product().setRequest_url(payInfo.getNotifyUrl());
        model.getOrder().setOrder_sn(payInfo.getVelvonexOrderId());
        // Role fields come from the RoleInfo in payInfo, which must be set.
        model.getRole().setRole_name(payInfo.getRoleInfo().getRoleName());
        model.getRole().setRole_level(payInfo.getRoleInfo().getRoleLevel());
        model.getRole().setRole_server_id(payInfo.getRoleInfo().getServerId());
        model.getRole().setRole_id(payInfo.getRoleInfo().getRoleId());
        model.getPayments_channel().setPayments_channel_id(payInfo.getPlatform()+"");
        return model;
    }

    @Override
    public void getPayChannelProductId(Context context,Model model, ApiCallBack<PayResult> callback) {
        VelvonexHttpHelper.getPayChannelProductId(context,model,callback);
    }

    /**
     * Posted through ObserverManager as the pay success event, and listeners read the values by
     * these keys.
     */
    @Override
    public void notifyObserverPaySuccess(PayInfo payInfo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("context", mGameContext);
        params.put("amount", payInfo.getAmount());
        params.put("product_name", payInfo.getProductName());
        params.put("product_id", payInfo.getProductId());
        params.put("currency_code", payInfo.getCurrencyCode());
        params.put("exchange_rate", payInfo.getRate());

        EventMessage msg = new EventMessage();
        // Listeners tell this event apart by what and read the map above from obj.
        msg.what = Constants.EventCode.ON_PAY_SUCCESS;
        msg.obj = params;
        ObserverManager.getInstance().notifyObservers(msg);
    }

    @Override
    public void invokePayUI(final PayInfo payInfo, final ApiCallBack<PayResult> apiCallBack) {
        // Stored before the request so the callback can be fetched while the pay screen runs.
        gamePayCallback = apiCallBack;
        final ProgressDialog progressDialog = new ProgressDialog(mGameContext);
        progressDialog.setIndeterminate(true);
        // The loading dialog cannot be cancelled and stays until the server answers, whatever the
        // status.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("loading...");
        progressDialog.show();
        final Model model = new Model(mGameContext);
        model.getUser().setUser_id(AccountManager.newInstance(mGameContext).getUser().getUid());
        model.getUser().setAccess_token(AccountManager.newInstance(mGameContext).getUser().getSessionId());
        VelvonexHttpHelper.getDefaultPayType(mGameContext, model, new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult data) {
                progressDialog.dismiss();
                // 211 opens the web pay screen with the URL from the response's pay info, empty
                // when the key is missing; 210 pays natively; any other code only shows the server
                // message.
                if(statusCode == 211){
                    Intent intent = new Intent();
                    intent.setClass(mGameContext, PayActivity.class);
                    // Here action_params holds the PayInfo itself, while the account screens get a
                    // Bundle under the same key.
                    intent.putExtra("action_params", payInfo);
                    intent.putExtra("web_pay_url",data.getPayInfo().optString("web_pay_url"));
                    ((Activity) mGameContext).startActivityForResult(intent, getActionRequestCode());
                    ((Activity) mGameContext).overridePendingTransition(0, 0);
                }else if(statusCode == 210){
                    // -999 selects the default pay platform
                    int platform = initIPay(-999, null);
                    // The platform code from the new IPay is written into payInfo before paying,
                    // so createOrderParams sends that platform.
                    payInfo.setPlatform(platform);
                    // Native payments report to the same game callback stored above.
                    startPay(mGameContext,payInfo,apiCallBack);
                }else {
                    UIUtil.showShortToast(mGameContext,data.getMessage());
                }
            }
        });

    }
}
