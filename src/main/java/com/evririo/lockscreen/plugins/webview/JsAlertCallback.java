/*
 * Receives a page's JavaScript alert; returning true means this handler completes result.
 */
package com.evririo.lockscreen.plugins.webview;

import android.webkit.JsResult;

interface JsAlertCallback {

    boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result);
}
