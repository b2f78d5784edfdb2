package com.evririo.lockscreen.plugins.webview;

/**
 * Callback for a page that failed to load.
 */
interface ErrorCallback {

    void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl);
}
