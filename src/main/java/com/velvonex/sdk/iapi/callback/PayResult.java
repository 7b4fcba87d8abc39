/*
 * Pairs pay JSON with a message. GooglePlayPay reads order and product ids from it and finishes
 * with an empty object.
 */
package com.velvonex.sdk.iapi.callback;

import org.json.JSONObject;

public class PayResult {

    private JSONObject payInfo;
    private String message;

    public PayResult(JSONObject payInfo, String message) {
        this.payInfo = payInfo;
        this.message = message;
    }

    public JSONObject getPayInfo() {
        return payInfo;
    }

    public String getMessage() {
        return message;
    }
}
