package com.evririo.lockscreen.plugins.rss;

/**
 * Told, on the UI thread, when an update of a feed has finished.
 */
public interface FeedListener {

    /**
     * @param success whether new messages were fetched
     */
    void onChange(boolean success);
}
