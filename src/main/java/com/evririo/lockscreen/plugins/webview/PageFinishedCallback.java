/*
 * Notified when a web view finishes loading the given URL.
 */
package com.evririo.lockscreen.plugins.webview;

interface PageFinishedCallback {

    void onPageFinished(android.webkit.WebView view, String url);

}
