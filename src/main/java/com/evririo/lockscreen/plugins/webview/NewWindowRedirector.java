package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.os.Message;
import android.support.annotation.NonNull;
import android.webkit.WebViewClient;

/**
 * Opens a requested window in a throwaway web view and forwards its first URL to the {@link UrlCallback}.
 */
public class NewWindowRedirector {

    private final Context mContext;
    private android.webkit.WebView webView;
    private UrlCallback urlCallback;

    public NewWindowRedirector(@NonNull final Context context, final UrlCallback callback) {
        this.mContext = context;
        this.urlCallback = callback;
    }

    /**
     * Creates a web view for the requested window and hands it back through the message.
     *
     * @param message the window creation message, whose obj is a WebViewTransport
     */
    public void handleCreateWindow(final Message message) {
        // Each call replaces the field with a fresh web view.
        webView = new android.webkit.WebView(mContext);
        webView.setWebViewClient(new WebViewClient() {
            boolean handled = false;

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Only the first URL is forwarded. The view is destroyed and cleared right after,
                // so later loads only return true.
                if (!handled) {
                    if (urlCallback != null) {
                        urlCallback.onUrlRedirect(url);
                    }

                    handled = true;
                    view.destroy();
                    webView = null;
                }

                // Loads in the new window are never performed; only the first URL is forwarded.
                return true;
            }
        });

        // The transport carries the new view back to the web view that asked for the window.
        // Sending the message completes window creation.
        android.webkit.WebView.WebViewTransport transport = (android.webkit.WebView.WebViewTransport) message.obj;
        transport.setWebView(webView);
        message.sendToTarget();
    }

    public interface UrlCallback {
        void onUrlRedirect(String url);
    }
}
