/*
 * Notified when a web view starts loading a URL, with its favicon.
 */
package com.evririo.lockscreen.plugins.webview;

import android.graphics.Bitmap;

interface PageStartedCallback {

    void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon);
}
