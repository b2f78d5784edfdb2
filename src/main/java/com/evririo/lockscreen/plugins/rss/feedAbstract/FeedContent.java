package com.evririo.lockscreen.plugins.rss.feedAbstract;

import android.widget.ListAdapter;

/**
 * The messages of a feed, as the feed screen lists them.
 */
public interface FeedContent extends ListAdapter {

    /**
     * Drops the messages, as they are out of date.
     */
    void invalidate();

    /**
     * @param timestamp a time, ms
     * @return the number of messages published after the time
     */
    int countItemsSince(long timestamp);

    /**
     * @return when the messages were last replaced, ms (0 if never)
     */
    long getConfigUpdateTime();
}
