/*
 * No-op implementation of the web view client and chrome client callback interfaces, so a listener
 * set through WebViewEventsHost overrides only the events it needs. Every void method does
 * nothing. Every value-returning method answers with the value that keeps the web view's default
 * behaviour: null for no replacement, false for not handled. Being abstract, it is used only
 * through subclasses.
 */
package com.evririo.lockscreen.plugins.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public abstract class WebViewEventAdapter implements WebViewClientCallbacks, WebChromeClientCallbacks {

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        // null lets the web view fetch the resource itself.
        return null;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int progress) {

    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url)  {

    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        // false lets the web view load the URL in place.
        return false;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {

    }

    @Override
    public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
        // false leaves result untouched and lets the web view show its own alert.
        return false;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
    }

    @Override
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // false means no chooser is shown, so filePathCallback is never invoked.
        return false;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

    }

    @Override
    public void onHideCustomView() {

    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // false refuses the new window, so resultMsg is never sent.
        return false;
    }

    @Override
    public void onCloseWindow(android.webkit.WebView window) {

    }

}
