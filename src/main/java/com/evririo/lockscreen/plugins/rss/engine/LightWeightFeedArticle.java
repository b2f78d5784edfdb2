package com.evririo.lockscreen.plugins.rss.engine;

import android.support.annotation.NonNull;
import android.view.View;

import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.DefaultPriceInfo;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.utils.KeepClass;

import java.io.Serializable;

/**
 * One article of a channel (RSS feed), small enough to keep in a bundle: what the channel grid, the reader and the
 * channel notification show of it.
 */
public class LightWeightFeedArticle extends DefaultPriceInfo
        implements AbsNotification.NotificationContent, Serializable, KeepClass {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String description;
    private final String clickUrl;
    private final String channelName;
    /** Publication time, ms. */
    private final long date;
    private String iconUrl;
    private boolean isGenericImage;

    public LightWeightFeedArticle(String title, String description, String clickUrl, String iconUrl,
                                  String channelName, long date) {
        this.title = title;
        this.description = description;
        this.clickUrl = clickUrl;
        this.iconUrl = iconUrl;
        this.channelName = channelName;
        this.date = date;
    }

    /**
     * Replaces the image of the article.
     *
     * @return this article
     */
    public LightWeightFeedArticle iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    /**
     * Marks the image as a generic one that stands in for the article's own.
     */
    public LightWeightFeedArticle setIsGenericImage(boolean isGenericImage) {
        this.isGenericImage = isGenericImage;
        return this;
    }

    public boolean isGenericImage() {
        return isGenericImage;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    @NonNull
    public String getClickUrl() {
        return clickUrl;
    }

    public String getChannelName() {
        return channelName;
    }

    public long getDate() {
        return date;
    }

    @Override
    public String getTrackingPrefix() {
        return NotificationDAO.Source.MYCHANNEL.getValue();
    }

    @Override
    public View bindAndCreateView(TemplateBuilder templateBuilder) {
        return templateBuilder.buildView(this);
    }

    @Override
    public String toString() {
        return "LightWeightFeedArticle[" + channelName + ": " + title + " " + clickUrl + "]";
    }
}
