/*
 * Wraps one message string, set in the constructor and never changed.
 */
package com.velvonex.sdk.iapi.callback;

public class InitResult {

    private String message;

    public InitResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
