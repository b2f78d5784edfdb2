package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The {@link WebView} of a page that can be pulled to refresh: it tells the pull-to-refresh frame whether it shows
 * the top of the page, where a pull down refreshes instead of scrolling.
 */
public class ScrollableWebView extends WebView {

    public ScrollableWebView(Context context) {
        super(context);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return true when the page is scrolled to its top
     */
    public boolean isScrolledToTop() {
        return getScrollY() == 0;
    }
}
