package com.evririo.lockscreen.plugins.webview;

/**
 * Callback for a URL about to load in the web view; true takes the URL away from the web view.
 */
interface UrlOverrideListener {

    boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url);
}
