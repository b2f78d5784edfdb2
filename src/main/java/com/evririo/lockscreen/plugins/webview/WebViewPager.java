package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The pager of the web view starter: it leaves every gesture to the page when its {@link WebViewPageHost} adapter
 * asks so.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final PagerAdapter adapter = getAdapter();
        if (adapter instanceof WebViewPageHost && ((WebViewPageHost) adapter).isSinglePageInterceptor()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
