package com.evririo.lockscreen.plugins.webview;

/**
 * The owner of the pages of a {@link WebViewPager}.
 */
public interface WebViewPageHost {

    /**
     * @return true when the only page handles all its gestures itself, so the pager must not take them for paging
     */
    boolean isSinglePageInterceptor();
}
