package com.evririo.lockscreen.plugins.rss;

import android.app.Activity;

import com.evririo.lockscreen.notifications.BaseReaderController;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.notifications.ReaderPagerAdapter;
import com.evririo.lockscreen.plugins.rss.engine.LightWeightFeedArticle;
import com.evririo.lockscreen.plugins.webview.ScrollableWebView;
import com.evririo.lockscreen.utils.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader of the channel plugin. For a feed it starts at an article and offers the following articles of the
 * list as next; otherwise (the channel gallery page) it shows its start page alone.
 */
public class MyChannelReader extends BaseReaderController {

    private static final String TAG = MyChannelReader.class.getSimpleName();

    private final List<LightWeightFeedArticle> articles;
    private final boolean isFeed;
    private final int startPosition;

    /**
     * @param articles the articles of the channels
     * @param isFeed true to read articles, false for the gallery page
     * @param position the index of the article that the reader starts at
     */
    public MyChannelReader(Activity activity, ReaderParent parent, String pluginId,
                           List<LightWeightFeedArticle> articles, boolean isFeed, int position) {
        super(activity, parent, pluginId, false);
        this.articles = articles != null ? new ArrayList<>(articles) : new ArrayList<LightWeightFeedArticle>();
        this.isFeed = isFeed;
        this.startPosition = position;
        setNavigationEnabled(isFeed);
    }

    @Override
    public NotificationDAO.Source getSource() {
        return NotificationDAO.Source.MYCHANNEL;
    }

    /**
     * Offers the article after the one on the given reader page as next.
     */
    @Override
    public void requestData(int position) {
        final int next = startPosition + position + 1;
        if (isFeed && next < articles.size()) {
            mReaderLayout.showItem(articles.get(next), position);
        } else {
            mReaderLayout.error();
        }
    }

    /**
     * @param source the channel (or "Gallery") that the reader was opened for, as reported
     */
    public void setSourceForReporting(String source) {
        Logger.d(TAG, "reader opened for " + source);
    }

    public boolean isFeed() {
        return isFeed;
    }

    /**
     * Lets a pull on the page refresh it through the listener.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void attachRefreshListener(int position, PullToRefreshBase.OnRefreshListener<ScrollableWebView> listener) {
        final PullToRefreshBase refreshView = getRefreshView(position);
        if (refreshView != null) {
            refreshView.setOnRefreshListener(listener);
        }
    }

    /**
     * Stops a pull on the page from refreshing it.
     */
    public void detachListener(int position) {
        final PullToRefreshBase<?> refreshView = getRefreshView(position);
        if (refreshView != null) {
            refreshView.setOnRefreshListener(null);
        }
    }

    private PullToRefreshBase<?> getRefreshView(int position) {
        final ReaderPagerAdapter<?> adapter = mReaderLayout.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        return adapter.getPullToRefresh(position);
    }
}
