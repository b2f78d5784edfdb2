package com.evririo.lockscreen.plugins.webview;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Callback for the full-screen (custom) view of the page, such as a video, and its loading view.
 */
interface NonUiThreadRunner {

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    View getVideoLoadingProgressView();
}
