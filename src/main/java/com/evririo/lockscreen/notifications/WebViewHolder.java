package com.evririo.lockscreen.notifications;

import android.webkit.WebView;

import com.evririo.lockscreen.utils.KeepClass;

/**
 * Implemented by views that hold a web view.
 */
public interface WebViewHolder extends KeepClass{

    /**
     * Lets callers reach the contained WebView without knowing the holder's concrete view type.
     */
    public WebView getWebView();
}
