package com.velvonex.sdk.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvonex.sdk.iapi.common.IPageLoader;
import com.velvonex.sdk.iapi.common.WebViewCallInterface;

/**
 * WebView for the SDK pages. JavaScript is on; the page reaches the call interface as the global
 * object "velvonex" (e.g. velvonex.getDevice()), and page start, finish and main-frame errors go
 * to the page loader when one is set.
 */
public class WebViewBase extends WebView {

    public static final String JS_OBJECT_NAME = "velvonex";

    private IPageLoader mPageLoader;

    public WebViewBase(Context context) {
        super(context);
        init();
    }

    public WebViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mPageLoader != null) {
                    mPageLoader.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mPageLoader != null) {
                    mPageLoader.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed image or script of the page is not a page error.
                if (mPageLoader != null && request.isForMainFrame()) {
                    mPageLoader.onPageError(view, request, error);
                }
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    public void setWebViewCallInterface(WebViewCallInterface callInterface) {
        addJavascriptInterface(new JsBridge(callInterface), JS_OBJECT_NAME);
    }

    public void setIPageLoader(IPageLoader pageLoader) {
        mPageLoader = pageLoader;
    }

    /**
     * Only methods marked @JavascriptInterface are visible to the page, and the screens do not
     * mark theirs, so each is passed on from here. The page calls them on a background thread:
     * getters answer there; pay and notifyPayResult hop to the main thread in the screens, the
     * other calls (dialog, toast, finish, events) are posted to it here.
     */
    private static class JsBridge {
        private final WebViewCallInterface mCallInterface;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        JsBridge(WebViewCallInterface callInterface) {
            mCallInterface = callInterface;
        }

        @JavascriptInterface
        public void pay(int payMode, String jsonStr) {
            mCallInterface.pay(payMode, jsonStr);
        }

        @JavascriptInterface
        public String getGameProduct() {
            return mCallInterface.getGameProduct();
        }

        @JavascriptInterface
        public String getUser_2() {
            return mCallInterface.getUser_2();
        }

        @JavascriptInterface
        public void showToast(final String message) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallInterface.showToast(message);
                }
            });
        }

        @JavascriptInterface
        public String getRole() {
            return mCallInterface.getRole();
        }

        @JavascriptInterface
        public String getDevice() {
            return mCallInterface.getDevice();
        }

        @JavascriptInterface
        public String getGame() {
            return mCallInterface.getGame();
        }

        @JavascriptInterface
        public void callExit() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallInterface.callExit();
                }
            });
        }

        @JavascriptInterface
        public String getSign(String gameJson) {
            return mCallInterface.getSign(gameJson);
        }

        @JavascriptInterface
        public String getTime() {
            return mCallInterface.getTime();
        }

        @JavascriptInterface
        public String getChannelPlatform() {
            return mCallInterface.getChannelPlatform();
        }

        @JavascriptInterface
        public void notifyPayResult(String jsonStr) {
            mCallInterface.notifyPayResult(jsonStr);
        }

        @JavascriptInterface
        public void onEvent(final String eventId, final String eventValue) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallInterface.onEvent(eventId, eventValue);
                }
            });
        }
    }
}
