package com.evririo.lockscreen.plugins.rss.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A feed source made of several: the messages of each, one source after the other.
 */
public class CompositeFeedSource implements FeedSource {

    private final List<FeedSource> sources;

    public CompositeFeedSource(List<FeedSource> sources) {
        this.sources = new ArrayList<>(sources);
    }

    @Override
    public List<FeedMessage> fetch() throws IOException, ParseException {
        final List<FeedMessage> messages = new ArrayList<>();
        for (FeedSource source : sources) {
            messages.addAll(source.fetch());
        }
        return messages;
    }

    @Override
    public String toString() {
        return "CompositeFeedSource" + sources;
    }
}
