package com.evririo.lockscreen.plugins.webview;

/**
 * All the {@link android.webkit.WebChromeClient} events that {@link WebView} forwards to its listener.
 */
public interface WebChromeClientCallbacks extends ProgressListener, JsAlertCallback, FileChooserListener,
        NonUiThreadRunner, WebWindowCallbacks {
}
