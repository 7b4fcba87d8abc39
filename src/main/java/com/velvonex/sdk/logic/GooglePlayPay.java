/*
 * Drives one purchase through a chain of asynchronous callbacks. pay stores the context, pay info
 * and callback in fields. Each later step reads those fields and hands on to the next: first the
 * server calls through the PayAction singleton, then the BillingClient listeners this object
 * implements. The context must be an Activity, because launching the billing flow casts it. Each
 * reported outcome goes through finishPay, which closes the billing client, calls the game's
 * callback and messages the UI handler. A new BillingClient is built for each order once its
 * product id is known.
 */
package com.velvonex.sdk.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velvonex.sdk.action.PayAction;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.core.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play in-app purchase (platform 8) on the Play Billing Library. A stored omit order is
 * confirmed first; then the server order (203), the store product id (208), the purchase, its
 * confirmation (205) and consumption. The game gets 200 paid, 201 cancelled or 202 failed, and the
 * UI handler gets a message on each of them. A paid purchase is kept as the omit order until the
 * server confirms it.
 */
public class GooglePlayPay implements IPay, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Also the key under which the omit order is stored and the payments channel id sent on
     * confirmation.
     */
    private static final int PLATFORM = Constants.PayType.GOOGLE_PLAY;
    /**
     * Keys of the omit order, stored as JSON.
     */
    private static final String ORDER_SN = Constants.ParamsKey.ORDER_ID;
    /**
     * ORDER_SN is also the key read from the create-order answer, and CHANNEL_PRODUCT_ID the key
     * read from the product id answer.
     */
    private static final String PURCHASE_TOKEN = "purchase_token";
    private static final String CHANNEL_PRODUCT_ID = Constants.ParamsKey.PAY_CHANNEL_PRODUCT_ID;

    /**
     * The omit order record is kept by this shared singleton, not by this object, which PayFactory
     * creates anew on each call.
     */
    private IPayAction mPayAction = PayAction.getInstance();
    private Context mContext;
    /**
     * Used to build the order params for both server steps and passed on to the success
     * notification.
     */
    private PayInfo mPayInfo;
    /**
     * The game's callback; finishPay is the only place it is invoked.
     */
    private ApiCallBack<PayResult> mCallBack;
    /**
     * Null until setUIHandler is called; finishPay skips the message in that case.
     */
    private Handler mUIHandler;
    /**
     * Null until the product id has arrived; finishPay checks for that before ending the
     * connection.
     */
    private BillingClient mBillingClient;
    /**
     * Order number from the create-order answer. It is stored with the purchase token and sent
     * when confirming.
     */
    private String mOrderSn;
    /**
     * Store product id used in the SKU details query.
     */
    private String mProductId;
    /**
     * Purchase of an omit order the server has just confirmed; consumed once billing is connected.
     */
    private String mOmitPurchaseToken;

    /**
     * Billing 4 delivers purchases to onPurchasesUpdated and starts no activity for a result, so
     * no request code is claimed.
     */
    @Override
    public boolean isHandleActivityResult(int requestCode) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    @Override
    public int getPlatformCode() {
        return PLATFORM;
    }

    @Override
    public void pay(Context context, PayInfo payInfo, ApiCallBack<PayResult> apiCallBack) {
        // Stored for the asynchronous steps that follow, which read these fields rather than
        // parameters.
        mContext = context;
        mPayInfo = payInfo;
        mCallBack = apiCallBack;
        // An earlier purchase still waiting for server confirmation is retried before a new order
        // is made, so that its token can be consumed.
        if (mPayAction.hasOmitOrder(PLATFORM)) {
            confirmOmitOrder();
        } else {
            createOrder();
        }
    }

    /**
     * Whatever the answer, the new pay goes on; an unconfirmed omit order stays for the next one.
     */
    private void confirmOmitOrder() {
        // Holds the JSON written by confirmPurchase, with the order number and purchase token.
        String omitOrder = mPayAction.getOmitOrder(PLATFORM);
        Log.d("GooglePlayPay confirm omit order " + omitOrder);
        try {
            JSONObject omit = new JSONObject(omitOrder);
            // optString gives "" when the token is missing, and the consume step treats "" as no
            // token. The order number uses getString, so a missing one throws and the record is
            // dropped.
            final String purchaseToken = omit.optString(PURCHASE_TOKEN);
            mPayAction.confirmOrderInfo(confirmParams(omit.getString(ORDER_SN)), new ApiCallBack<PayResult>() {
                @Override
                public void onFinished(int statusCode, PayResult data) {
                    Log.d("GooglePlayPay confirm omit order statusCode = " + statusCode);
                    // 205 means confirmed; only then is the record cleared and its token kept. Any
                    // other code leaves the record, so the next pay tries it again.
                    if (statusCode == 205) {
                        mPayAction.clearOmitOrder(PLATFORM);
                        mOmitPurchaseToken = purchaseToken;
                    }
                    createOrder();
                }
            });
        } catch (JSONException e) {
            // A record that cannot be parsed would fail on every try, so it is discarded instead
            // of retried.
            Log.e("GooglePlayPay unreadable omit order " + omitOrder);
            mPayAction.clearOmitOrder(PLATFORM);
            createOrder();
        }
    }

    private void createOrder() {
        // Two server steps in a chain: create the order, then map it to the store's product id.
        // Any code other than the expected one ends the pay as 202 with the server's message.
        mPayAction.getOrderInfo(mPayAction.createOrderParams(mPayInfo), new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult data) {
                // 203 is the only create-order code that lets the pay go on.
                if (statusCode != 203) {
                    finishPay(202, data.getMessage());
                    return;
                }
                mOrderSn = data.getPayInfo().optString(ORDER_SN);
                // Fresh params that carry the new order number, which the product id mapping
                // needs.
                Model model = mPayAction.createOrderParams(mPayInfo);
                model.getOrder().setOrder_sn(mOrderSn);
                mPayAction.getPayChannelProductId(mContext, model, new ApiCallBack<PayResult>() {
                    @Override
                    public void onFinished(int statusCode, PayResult data) {
                        // 208 is the only mapping code that lets the pay go on.
                        if (statusCode != 208) {
                            finishPay(202, data.getMessage());
                            return;
                        }
                        mProductId = data.getPayInfo().optString(CHANNEL_PRODUCT_ID);
                        Log.d("GooglePlayPay order " + mOrderSn + ", product " + mProductId);
                        // Billing requires enablePendingPurchases before build; without it build
                        // throws.
                        mBillingClient = BillingClient.newBuilder(mContext)
                                .setListener(GooglePlayPay.this)
                                .enablePendingPurchases()
                                .build();
                        // The result arrives in onBillingSetupFinished, or in
                        // onBillingServiceDisconnected if the service drops.
                        mBillingClient.startConnection(GooglePlayPay.this);
                    }
                });
            }
        });
    }

    /**
     * Without the Play Store the client reports BILLING_UNAVAILABLE here at once: the unpaid answer.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d("GooglePlayPay onBillingSetupFinished " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Any code other than OK fails the pay, and the message shows the code and debug text.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishPay(202, mContext.getString(R.string.velvonex_google_billing_unavailable,
                    billingResult.getResponseCode(), billingResult.getDebugMessage()));
            return;
        }
        // Set only when an omit order was confirmed during this pay. The consume result is only
        // logged, and clearing the field makes sure the token is consumed once.
        if (mOmitPurchaseToken != null && !"".equals(mOmitPurchaseToken)) {
            consume(mOmitPurchaseToken, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.d("GooglePlayPay consume omit purchase " + billingResult.getResponseCode());
                }
            });
            mOmitPurchaseToken = null;
        }
        // Queries a single in-app SKU: the product id mapped by the server.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(mProductId))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    finishPay(202, mContext.getString(R.string.velvonex_google_pay_fail,
                            billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    return;
                }
                // An OK answer with no details means the store does not know the product id.
                if (list == null || list.isEmpty()) {
                    finishPay(202, mContext.getString(R.string.velvonex_google_product_not_found, mProductId));
                    return;
                }
                // Only the first detail is used, since only one id was asked for.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                // A launch that fails is also reported to onPurchasesUpdated.
                BillingResult result = mBillingClient.launchBillingFlow((Activity) mContext, flowParams);
                Log.d("GooglePlayPay launchBillingFlow " + result.getResponseCode());
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Ends the pay as 202, reporting SERVICE_DISCONNECTED with an empty debug text.
        finishPay(202, mContext.getString(R.string.velvonex_google_billing_unavailable,
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, ""));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The cases are checked in order. Cancelled gives 201. A non-OK code or no purchases gives
        // 202. A first purchase whose state is not PURCHASED, such as PENDING, gives 202 with the
        // pending text. Otherwise the first purchase's token goes on to confirmation. Only
        // purchases.get(0) is looked at.
        int code = billingResult.getResponseCode();
        Log.d("GooglePlayPay onPurchasesUpdated " + code + " " + billingResult.getDebugMessage());
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            finishPay(201, mContext.getString(R.string.velvonex_google_pay_cancel));
        } else if (code != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            finishPay(202, mContext.getString(R.string.velvonex_google_pay_fail, code, billingResult.getDebugMessage()));
        } else if (purchases.get(0).getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            finishPay(202, mContext.getString(R.string.velvonex_google_pay_pending));
        } else {
            confirmPurchase(purchases.get(0).getPurchaseToken());
        }
    }

    /**
     * The purchase is kept as the omit order until the server has confirmed it and it is consumed.
     */
    private void confirmPurchase(final String purchaseToken) {
        // Saved before the server is asked. If the confirmation fails or never comes back,
        // confirmOmitOrder finds the token on the next pay.
        Map<String, String> omit = new HashMap<>();
        omit.put(ORDER_SN, mOrderSn);
        omit.put(PURCHASE_TOKEN, purchaseToken);
        mPayAction.saveOmitOrder(PLATFORM, new JSONObject(omit).toString());
        mPayAction.confirmOrderInfo(confirmParams(mOrderSn), new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult data) {
                // Any answer other than 205 reports failure with the confirm_later text, and the
                // stored record is left in place.
                if (statusCode != 205) {
                    finishPay(202, mContext.getString(R.string.velvonex_google_confirm_later, data.getMessage()));
                    return;
                }
                // Consuming the purchase lets the same in-app product be bought again.
                consume(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token) {
                        Log.d("GooglePlayPay consume " + billingResult.getResponseCode());
                        // Runs whatever the consume result: the record is cleared, observers hear
                        // of the success and the game gets 200.
                        mPayAction.clearOmitOrder(PLATFORM);
                        mPayAction.notifyObserverPaySuccess(mPayInfo);
                        finishPay(200, "");
                    }
                });
            }
        });
    }

    /**
     * Needs a connected mBillingClient. Both callers run only after setup has returned OK.
     */
    private void consume(String purchaseToken, ConsumeResponseListener listener) {
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), listener);
    }

    /**
     * The order the server confirms, with the current user; no product data is needed for it.
     */
    private Model confirmParams(String orderSn) {
        // A new Model, so that only the user, the channel and the order number are filled in here,
        // not the product data from createOrderParams.
        Model model = new Model(mContext);
        // Sends the stored user's uid, with its session id as the access token.
        User user = AccountManager.newInstance(mContext).getUser();
        model.getUser().setUser_id(user.getUid());
        model.getUser().setAccess_token(user.getSessionId());
        // The channel id as text, for example "8" for Google Play.
        model.getPayments_channel().setPayments_channel_id(PLATFORM + "");
        model.getOrder().setOrder_sn(orderSn);
        return model;
    }

    private void finishPay(int statusCode, String message) {
        Log.d("GooglePlayPay finish " + statusCode + " " + message);
        if (mBillingClient != null) {
            // Closes this order's client; the next pay builds its own.
            mBillingClient.endConnection();
        }
        // The game always receives an empty JSON object; only the code and the message carry the
        // result.
        mCallBack.onFinished(statusCode, new PayResult(new JSONObject(), message));
        if (mUIHandler != null) {
            // The status code becomes the message's what value, for example 200 for paid.
            mUIHandler.sendEmptyMessage(statusCode);
        }
    }
}
