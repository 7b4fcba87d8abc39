/*
 * Sends SDK lifecycle, login, purchase and custom events on to AppsFlyer. update routes each
 * EventMessage by its what code to one private handler and ignores any other code. All handlers
 * use the shared AppsFlyerLib singleton. The ON_CREATE handler sets the user id and starts
 * tracking with the configured key. What message.obj holds depends on the event: a Context for
 * create and login, or a HashMap with a "context" entry plus event fields for payment and custom
 * tracking.
 */
package com.velvonex.sdk.observer;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.configuration.InternationalConfig;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 1.上报 AppsFlyer 事件
 */

public class AppsFlyerObserver implements IObserver {

    @Override
    public void update(IObservable observable, EventMessage message) {

        // Only four event codes are handled here; every other code falls to default and is dropped
        // without logging.
        switch (message.what) {
            case Constants.EventCode.ON_CREATE:
                onCreate(message);
                break;

            case Constants.EventCode.ON_LOGIN_SUCCESS:
                onLoginSuccess(message);
                break;

            case Constants.EventCode.ON_PAY_SUCCESS:
                onPaySuccess(message);
                break;

            case Constants.EventCode.ON_TRACK_EVENT:
                onTrackEvent(message);
                break;

            default:
                break;
        }

    }

    private void onCreate(EventMessage message) {
        Log.d("AppsFlyerObserver invoke onCreate");
        Context context = (Context) message.obj;
        // The device UUID from DeviceInfo is used as the AppsFlyer customer user id, not the
        // account uid, so it stays the same across logins on one device.
        String customerUserId = DeviceInfo.getInstance(context).getDeviceUUID();
        // The customer user id is set before startTracking in this method.
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        AppsFlyerLib.getInstance().startTracking(((Application) context.getApplicationContext()), InternationalConfig.getInstance(context).getAppsFlyerKey());
    }

    private void onLoginSuccess(EventMessage message) {
        Log.d("AppsFlyerObserver invoke onLoginSuccess");
        Context context = (Context) message.obj;
        // The login event has no event values, so null is passed as the value map.
        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "af_login", null);
    }

    private void onPaySuccess(EventMessage message) {
        Log.d("AppsFlyerObserver invoke onPaySuccess");
        // obj must be a HashMap here, because the cast is unchecked; a plain Context would throw
        // ClassCastException.
        HashMap<String, Object> paymentParams = (HashMap<String, Object>) message.obj;
        Map<String, Object> eventValue = new HashMap<String, Object>();
        Context context = (Context) paymentParams.get("context");
        // "amount" is an integer string in hundredths and becomes decimal revenue, for example
        // "1999" gives 19.99; a missing or non-numeric amount throws NumberFormatException.
        eventValue.put("af_revenue", Integer.valueOf((String) paymentParams.get("amount")) / 100.0);
        eventValue.put("af_content_type", paymentParams.get("product_name"));
        eventValue.put("af_content_id", paymentParams.get("product_id"));
        eventValue.put("af_currency", paymentParams.get("currency_code"));
        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "af_purchase", eventValue);
    }

    private void onTrackEvent(EventMessage message) {
        Log.d("AppsFlyerObserver invoke onTrackEvent");
        HashMap<String, Object> params = (HashMap<String, Object>) message.obj;
        Context context = (Context) params.get("context");
        String eventName = (String) params.get("event_name");
        Log.d("eventName = " + eventName);
        // The context from the map is passed as is, not its application context, and the event
        // carries no values.
        AppsFlyerLib.getInstance().trackEvent(context, eventName, null);
    }
}
