package com.velvonex.sdk.iapi.pay;

import android.content.Context;
import android.os.Handler;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.IAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;

/**
 * The pay action: the web pay screen, and the order calls a native pay platform makes.
 */
public interface IPayAction extends IAction {

    void getOrderInfo(Model model, ApiCallBack<PayResult> apiCallBack);

    /**
     * Chooses the pay platform (-999 for the default one) and returns its platform code.
     */
    int initIPay(int channel, Handler handler);

    void startPay(Context context, PayInfo payInfo, ApiCallBack<PayResult> apiCallBack);

    boolean hasOmitOrder(int platform);

    String getOmitOrder(int platform);

    void saveOmitOrder(int platform, String orderId);

    void confirmOrderInfo(Model model, ApiCallBack<PayResult> confirmOrderCallback);

    void clearOmitOrder(int platform);

    ApiCallBack<PayResult> getGamePayCallback();

    Model createOrderParams(PayInfo payInfo);

    void getPayChannelProductId(Context context, Model model, ApiCallBack<PayResult> callback);

    void notifyObserverPaySuccess(PayInfo payInfo);

    void invokePayUI(PayInfo payInfo, ApiCallBack<PayResult> apiCallBack);
}
