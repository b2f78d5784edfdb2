/*
 * Hubbl source whose keyword is fixed at construction, so every request it builds carries the same
 * SearchItem. A null or empty keyword yields Contextual=N requests instead.
 */
package com.evririo.lockscreen.plugins.rss.engine.hubbl;

/**
 * {@link HubblFeedParser} that response according to a constant key word.
 */
public class HubblFeedParserByConstantKeyword extends HubblFeedParserByKeyword {
    private final String keyword;

    public HubblFeedParserByConstantKeyword(String url, int numOfItems, String keyword) {
        super(url, numOfItems);
        this.keyword = keyword;
    }

    @Override
    protected String getKeyword() {
        return keyword;
    }

    @Override
    public String toString() {
        return "HubblFeedParserByConstantKeyword [keyword=" + keyword + ", "
                + super.toString() + "]";
    }

}
