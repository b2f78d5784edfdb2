package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/**
 * The {@link WebView} of a page that can be pulled to refresh: it tells the pull-to-refresh frame whether it shows
 * the top of the page, where a pull down refreshes instead of scrolling, and of each scroll change (also sent after a
 * page load), so that the frame can show its provider's bar.
 */
public class ScrollableWebView extends WebView {

    public ScrollableWebView(Context context) {
        super(context);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (getParent() instanceof PullToRefreshWebView) {
            ((PullToRefreshWebView) getParent()).onPageScrollChanged();
        }
    }

    /**
     * @return true when the page is scrolled to its top
     */
    public boolean isScrolledToTop() {
        return getScrollY() == 0;
    }
}
