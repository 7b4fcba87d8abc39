/*
 * Reports SDK lifecycle, login and purchase events to the Facebook app events logger. update
 * dispatches on message.what to one private handler per code and ignores every other code. The
 * create handler starts the Facebook SDK if needed and logs an app activation. Pause and resume
 * call deactivateApp and activateApp, so Facebook sees the app going to the background and coming
 * back. message.obj is a Context for every event except payment, which passes a HashMap holding
 * "context" and the purchase fields.
 */
package com.velvonex.sdk.observer;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.util.HashMap;

/**
 * 1.上报 Facebook 事件
 */

public class FacebookEventObserver implements IObserver {

    @Override
    public void update(IObservable observable, EventMessage message) {
        // Five codes are handled; all others, including custom track events, are ignored by this
        // observer.
        switch (message.what) {
            case Constants.EventCode.ON_CREATE:
                onCreate(message);
                break;

            case Constants.EventCode.ON_PAUSE:
                onPause(message);
                break;

            case Constants.EventCode.ON_RESUME:
                onResume(message);
                break;

            case Constants.EventCode.ON_LOGIN_SUCCESS:
                onLoginSuccess(message);
                break;

            case Constants.EventCode.ON_PAY_SUCCESS:
                onPaySuccess(message);
                break;

            default:
                break;
        }
    }

    private void onCreate(EventMessage message) {
        Log.d("FacebookEventObserver invoke onCreate");
        Context context = (Context) message.obj;
        // The isInitialized check keeps a second ON_CREATE from initializing the SDK again.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }
        // A new logger is created for each call; no logger is kept between events.
        AppEventsLogger.newLogger(context).logEvent("fb_mobile_activate_app");
    }

    private void onPause(EventMessage message) {
        Log.d("FacebookEventObserver invoke onPause");
        Context context = (Context) message.obj;
        // This is paired with activateApp in onResume.
        AppEventsLogger.deactivateApp(context);
    }

    private void onResume(EventMessage message) {
        Log.d("FacebookEventObserver invoke onResume");
        Context context = (Context) message.obj;
        AppEventsLogger.activateApp(context);
    }

    private void onLoginSuccess(EventMessage message) {
        Log.d("FacebookEventObserver invoke onLoginSuccess");
        Context context = (Context) message.obj;
        // The application context is used here, while onCreate and onPaySuccess log with the
        // context they are given.
        AppEventsLogger.newLogger(context.getApplicationContext())
                .logEvent("login_success");
    }

    private void onPaySuccess(EventMessage message) {
        Log.d("FacebookEventObserver invoke onPaySuccess");
        HashMap<String, Object> paymentParams = (HashMap<String, Object>) message.obj;
        Context context = (Context) paymentParams.get("context");
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        // Each purchase is counted as one item, whatever the product.
        parameters.putInt("fb_num_items", 1);
        parameters.putString("fb_content_type", (String) paymentParams.get("product_name"));
        parameters.putString("fb_content_id", (String) paymentParams.get("product_id"));
        parameters.putString("fb_currency", (String) paymentParams.get("currency_code"));
        // The amount string in hundredths becomes the value to sum, for example "500" gives 5.0; a
        // missing or non-numeric amount throws NumberFormatException before anything is logged.
        logger.logEvent("fb_mobile_purchase",
                Integer.valueOf((String) paymentParams.get("amount")) / 100.0, parameters);
    }
}
