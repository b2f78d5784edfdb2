package com.evririo.lockscreen.mznotifications.reader;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evririo.lockscreen.plugins.webview.FileChooserResultHandler;

/**
 * Events of the magazine web view that {@link MagazineWebChromeClient} and
 * {@link ReaderWebViewClient} hand to the reader hosting it.
 */
interface WebChromeCallbacks {

    /** @param isLoading true while the page is below 100% */
    void onProgressChanged(boolean isLoading, int progress);

    /** @param isErrorPageShown true when the page failed and the error view with Retry shows */
    void setRefreshEnabled(boolean isErrorPageShown);

    void setPageLoading(String url, boolean isReload);

    void onOpenFileChooser(FileChooserResultHandler callback, String acceptTypes);

    /** @return true when a child window was opened for the message's transport */
    boolean onCreateWindow(Message resultMsg);

    void onCloseWindow(WebView window);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    /** Result of the file chooser started by {@link #onOpenFileChooser}. */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
