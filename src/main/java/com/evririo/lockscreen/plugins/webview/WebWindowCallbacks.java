/*
 * Receives a web page's requests to open a new window or close one.
 */
package com.evririo.lockscreen.plugins.webview;

import android.os.Message;

interface WebWindowCallbacks {

    boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

    void onCloseWindow(android.webkit.WebView view);
}
