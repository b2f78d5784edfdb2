/*
 * Holds one process-wide map from feed URI to a long timestamp; the ConcurrentHashMap lets
 * setTimestamp run from several threads, and a later call for the same URI replaces the earlier
 * value.
 */
package com.evririo.lockscreen.plugins.rss;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores a timestamp per feed key.
 */
public class FeedTimestampStore {
    private static final FeedTimestampStore instance = new FeedTimestampStore();
    private final Map<String, Long> timestamps = new ConcurrentHashMap<>();

    private FeedTimestampStore() {
    }

    public static FeedTimestampStore getInstance() {
        return instance;
    }

    public void setTimestamp(String feedUri, long timestamp) {
        timestamps.put(feedUri, timestamp);
    }
}
