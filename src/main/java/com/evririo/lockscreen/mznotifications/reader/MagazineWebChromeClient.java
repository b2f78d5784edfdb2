package com.evririo.lockscreen.mznotifications.reader;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evririo.lockscreen.plugins.webview.FileChooserResultHandler;

/**
 * Forwards the magazine web view's progress, file chooser, window and full screen video events to
 * the reader.
 */
class MagazineWebChromeClient extends WebChromeClient {

    private final WebChromeCallbacks callbacks;

    MagazineWebChromeClient(Context context, WebChromeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        callbacks.onProgressChanged(newProgress < 100, newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        final String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
        // An intent takes one MIME type; an empty one means any type.
        final String acceptType = acceptTypes != null && acceptTypes.length > 0 ? acceptTypes[0] : null;
        callbacks.onOpenFileChooser(new FileChooserResultHandler(filePathCallback, null), acceptType);
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return callbacks.onCreateWindow(resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        callbacks.onCloseWindow(window);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        callbacks.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        callbacks.onHideCustomView();
    }
}
