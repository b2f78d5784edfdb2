package com.evririo.lockscreen.plugins.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Callback for a page asking the user to pick a file to upload, in the older (single URI) and the newer forms.
 */
interface FileChooserListener {

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    void openFileChooser(ValueCallback uploadMsg, String acceptType);

    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

    boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams);
}
