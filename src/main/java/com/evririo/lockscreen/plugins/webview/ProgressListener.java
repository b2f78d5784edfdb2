package com.evririo.lockscreen.plugins.webview;

/**
 * Callback for the loading progress (0-100) of the page.
 */
interface ProgressListener {

    void onProgressChanged(android.webkit.WebView view, int progress);
}
