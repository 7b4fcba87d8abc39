package com.velvonex.sdk.iapi.common;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Page events a web view passes on to its screen.
 */
public interface IPageLoader {

    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageError(WebView view, WebResourceRequest request, WebResourceError error);
}
