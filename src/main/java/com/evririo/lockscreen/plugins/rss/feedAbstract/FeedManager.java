package com.evririo.lockscreen.plugins.rss.feedAbstract;

import android.content.Context;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.plugins.rss.engine.FeedMessage;
import com.evririo.lockscreen.plugins.rss.engine.HtmlRssFeedSource;
import com.evririo.lockscreen.plugins.rss.engine.LightWeightFeedArticle;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads the articles of a set of channels (feeds) for the channel grid and the channel notification: all the
 * articles of the channels, newest first. Listeners are held weakly and told on the UI thread.
 */
public class FeedManager {

    private static final String TAG = FeedManager.class.getSimpleName();

    private static final FeedManager instance = new FeedManager();

    /**
     * Told when a load has finished.
     */
    public interface FeedListener {
        /**
         * @param articles the articles, newest first (an ArrayList)
         */
        void onFeedLoaded(List<LightWeightFeedArticle> articles);

        /** No channel could be read. */
        void error();
    }

    private final Set<FeedListener> listeners =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<FeedListener, Boolean>()));
    private boolean loading;
    private long lastLoadTime;

    public static FeedManager getInstance() {
        return instance;
    }

    public void registerListener(FeedListener listener) {
        listeners.add(listener);
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    /**
     * @return true when the articles have not been loaded for the update interval of a feed
     */
    public synchronized boolean isUpdateRequired() {
        return System.currentTimeMillis() - lastLoadTime >= RssFeed.DEFAULT_UPDATE_INTERVAL;
    }

    /**
     * Loads the articles of the channels in the background, unless a load is running.
     */
    public void loadFeeds(List<RssFeed> feeds) {
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        final List<RssFeed> channels = new ArrayList<>(feeds);
        final Context context = Application.getInstance();
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<LightWeightFeedArticle> articles = new ArrayList<>();
                int failures = 0;
                for (RssFeed channel : channels) {
                    try {
                        for (FeedMessage message : new HtmlRssFeedSource(channel.getURL(), true, context).fetch()) {
                            articles.add(new LightWeightFeedArticle(message.getTitle(), message.getDescription(),
                                    message.getLink().toString(), message.getImageUrl(), channel.getTitle(),
                                    message.getDate().getTime()));
                        }
                    } catch (Exception e) {
                        Logger.w(TAG, "loading " + channel + " failed: " + e);
                        failures++;
                    }
                }
                Collections.sort(articles, new Comparator<LightWeightFeedArticle>() {
                    @Override
                    public int compare(LightWeightFeedArticle a, LightWeightFeedArticle b) {
                        return Long.compare(b.getDate(), a.getDate());
                    }
                });
                finished(articles, failures > 0 && failures == channels.size());
            }
        });
    }

    private void finished(final ArrayList<LightWeightFeedArticle> articles, final boolean failed) {
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FeedManager.this) {
                    loading = false;
                    if (!failed) {
                        lastLoadTime = System.currentTimeMillis();
                    }
                }
                final List<FeedListener> targets;
                synchronized (listeners) {
                    targets = new ArrayList<>(listeners);
                }
                for (FeedListener listener : targets) {
                    if (failed) {
                        listener.error();
                    } else {
                        listener.onFeedLoaded(articles);
                    }
                }
            }
        });
    }
}
