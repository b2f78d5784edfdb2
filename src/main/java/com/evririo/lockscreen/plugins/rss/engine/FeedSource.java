package com.evririo.lockscreen.plugins.rss.engine;

import java.io.IOException;
import java.util.List;

/**
 * A source of feed messages, such as an RSS feed or a feed server.
 */
public interface FeedSource {

    /**
     * Fetches the current messages; blocks, so call it off the UI thread.
     *
     * @return the messages, in the source's order
     * @throws IOException when the source can't be reached
     * @throws ParseException when the source answers with something that is not a feed
     */
    List<FeedMessage> fetch() throws IOException, ParseException;
}
