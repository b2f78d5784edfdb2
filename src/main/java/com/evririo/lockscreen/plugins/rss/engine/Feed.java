package com.evririo.lockscreen.plugins.rss.engine;

/**
 * An item of the channel grid: an article or an ad.
 */
public interface Feed {

    enum FeedType {
        ARTICLE("Article"),
        AD("Ad");

        private final String value;

        FeedType(String value) {
            this.value = value;
        }

        /** The name of the type in reports. */
        public String getValue() {
            return value;
        }
    }

    FeedType getFeedType();

    /** The article or the ad behind the item. */
    Object getContent();

    String getTitle();

    /** The channel of an article, or the advertiser of an ad. */
    String getSource();

    /** When the item was published, as shown. */
    CharSequence getDate();

    String getImageUrl();

    /** Whether the image is a generic one that stands in for the item's own. */
    boolean isImageReplaced();

    String getClickUrl();

    /** A page about the source, or null. */
    String getAdditionalInfoUrl();
}
