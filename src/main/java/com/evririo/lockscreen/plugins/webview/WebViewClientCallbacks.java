package com.evririo.lockscreen.plugins.webview;

/**
 * All the {@link android.webkit.WebViewClient} events that {@link WebView} forwards to its listener.
 */
public interface WebViewClientCallbacks extends ResourceRequestListener, UrlOverrideListener, FormResubmissionCallback,
        PageStartedCallback, PageFinishedCallback, ErrorCallback {
}
