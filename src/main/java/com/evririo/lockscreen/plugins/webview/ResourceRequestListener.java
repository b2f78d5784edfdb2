package com.evririo.lockscreen.plugins.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * Callback for a resource request of the page, which it may answer itself.
 */
interface ResourceRequestListener {

    WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request);
}
