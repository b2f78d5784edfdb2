package com.evririo.lockscreen.plugins.rss.feedAbstract.attachment;

/**
 * Content attached to a feed message beside its text.
 */
public interface FeedAttachment {
}
