/*
 * Stand-in for the pull-to-refresh library (not served by any registry), as the app's fork has it: a page that can
 * be pulled to refresh, whose view is the app's ScrollableWebView, and which leaves room for the bar (banner or
 * navigation bar) that its provider gives, at the top or the bottom. See PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evririo.lockscreen.plugins.webview.ScrollableWebView;
import com.evririo.lockscreen.ui.sliderPlugin.AbstractBannerChild;
import com.evririo.start.server.recommender.model.Position;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> implements BottomBarListener {

    private BottomBarProvider provider;
    private Position position;
    private boolean shouldShow;
    private boolean bannerError;

    public PullToRefreshWebView(Context context) {
        super(context);
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollableWebView(context, attrs);
    }

    @Override
    protected boolean isReadyForPull() {
        return getScrollableWebView().isScrolledToTop();
    }

    public ScrollableWebView getScrollableWebView() {
        return (ScrollableWebView) getRefreshableView();
    }

    @Override
    public void setProvider(BottomBarProvider provider) {
        this.provider = provider;
    }

    @Override
    public void setPosition(Position position) {
        this.position = position;
    }

    /** Whether the bar is wanted; it shows on the next {@link #updateBar} unless it failed. */
    public void setShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
    }

    /** Whether the bar failed to load; a failed bar is hidden on the next {@link #updateBar}. */
    public void setBannerError(boolean bannerError) {
        this.bannerError = bannerError;
    }

    /**
     * Told by the page of each scroll change, as after its load: a provider's bar that waits for its page, hidden
     * but keeping its space ({@link View#INVISIBLE}), shows. A bar that {@link #updateBar} hid (GONE) stays hidden.
     */
    public void onPageScrollChanged() {
        View bar = provider != null ? provider.getBottomBarView() : null;
        if (bar != null && bar.getVisibility() == View.INVISIBLE) {
            bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the provider's bar as set, moves this page clear of a shown bar, then tells the callback
     * that the bar is done.
     *
     * @param animate unused: the bar is applied at once
     * @param callback told {@link AbstractBannerChild.BannerCallback#onBannerEnd()}, if not null
     */
    public void updateBar(boolean animate, AbstractBannerChild.BannerCallback callback) {
        View bar = provider != null ? provider.getBottomBarView() : null;
        boolean show = bar != null && shouldShow && !bannerError;
        if (bar != null) {
            bar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) params;
            int barHeight = 0;
            if (show) {
                barHeight = bar.getLayoutParams() != null && bar.getLayoutParams().height > 0
                        ? bar.getLayoutParams().height : bar.getHeight();
            }
            boolean top = position == Position.TOP;
            margins.topMargin = top ? barHeight : 0;
            margins.bottomMargin = top ? 0 : barHeight;
            setLayoutParams(margins);
        }
        if (callback != null) {
            callback.onBannerEnd();
        }
    }
}
