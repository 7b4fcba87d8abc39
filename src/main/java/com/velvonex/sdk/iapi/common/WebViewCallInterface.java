/*
 * Declares what a web view page can call natively: string getters for product, user, role, device,
 * game, time, channel and signature, plus pay, toast, exit and event actions.
 */
package com.velvonex.sdk.iapi.common;

public interface WebViewCallInterface {

    void pay(int payMode, String jsonStr);

    String getGameProduct();

    String getUser_2();

    void showToast(String message);

    String getRole();

    String getDevice();

    String getGame();

    void callExit();

    String getSign(String gameJson);

    String getTime();

    String getChannelPlatform();

    void notifyPayResult(String jsonStr);

    void onEvent(String eventId, String eventValue);

}
