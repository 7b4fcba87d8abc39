package com.velvonex.sdk.iapi.callback;

/**
 * Result of an asynchronous call: a status code (see Constants.StatusCode) and its data.
 */
public interface ApiCallBack<T> {

    void onFinished(int statusCode, T data);
}
