package com.evririo.lockscreen.plugins.rss.engine;

import android.text.format.DateUtils;

/**
 * An article in the channel grid.
 */
public class FeedArticleWrapper implements Feed {

    private final LightWeightFeedArticle article;

    public FeedArticleWrapper(LightWeightFeedArticle article) {
        this.article = article;
    }

    @Override
    public FeedType getFeedType() {
        return FeedType.ARTICLE;
    }

    @Override
    public Object getContent() {
        return article;
    }

    @Override
    public String getTitle() {
        return article.getTitle();
    }

    @Override
    public String getSource() {
        return article.getChannelName();
    }

    /**
     * @return how long ago the article was published, e.g. "5 minutes ago"
     */
    @Override
    public CharSequence getDate() {
        return DateUtils.getRelativeTimeSpanString(article.getDate(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public String getImageUrl() {
        return article.getIconUrl();
    }

    @Override
    public boolean isImageReplaced() {
        return article.isGenericImage();
    }

    @Override
    public String getClickUrl() {
        return article.getClickUrl();
    }

    /**
     * Articles have no page about their channel.
     */
    @Override
    public String getAdditionalInfoUrl() {
        return null;
    }
}
