package com.evririo.lockscreen.plugins.rss;

import android.content.Context;

import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;

import java.util.Collection;

/**
 * A plugin that shows RSS feeds.
 */
public interface IRssPlugin {

    /**
     * @return all the feeds of the plugin, shown or not (a new collection, never null)
     */
    Collection<RssFeed> getAllRssFeeds(Context context);

    /**
     * @return whether the plugin offers to add more feeds
     */
    boolean isAddMoreEnabled();
}
