/*
 * Base for Hubbl sources that add search parameters to the base URL. Subclasses only supply
 * getKeyword(), which is read once per built URI.
 */
package com.evririo.lockscreen.plugins.rss.engine.hubbl;

import android.net.Uri;
import android.text.TextUtils;

/**
 * {@link HubblFeedParser} that response according to a keyword.
 */
public abstract class HubblFeedParserByKeyword extends HubblFeedParser {
    private final int numOfItems;

    public HubblFeedParserByKeyword(String url, int numOfItems) {
        super(url);
        this.numOfItems = numOfItems;
    }

    @Override
    protected Uri buildRequestUri() {
        final Uri.Builder builder = super.buildRequestUri().buildUpon();
        final String kWord = getKeyword();
        // Example: keyword Chess and numOfItems 3 append
        // ContextualType=keyword&Contextual=Y&SearchItem=Chess&Limit=3, while a null or empty
        // keyword gives Contextual=N&Limit=3. Uri.Builder encodes the values.
        if (!TextUtils.isEmpty(kWord)) {
            builder.appendQueryParameter("ContextualType", "keyword");
            builder.appendQueryParameter("Contextual", "Y");
            builder.appendQueryParameter("SearchItem", kWord);
        } else {
            builder.appendQueryParameter("Contextual", "N");
        }
        builder.appendQueryParameter("Limit", String.valueOf(numOfItems));
        return builder.build();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[numOfItems=" + numOfItems + ", " + super.toString() + "]";
    }

    /**
     * Returns a keyword to send to hubbl request
     */
    protected abstract String getKeyword();
}
