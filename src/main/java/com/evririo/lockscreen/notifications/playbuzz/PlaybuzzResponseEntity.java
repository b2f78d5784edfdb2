/*
 * Holds one feed item, which Gson binds from description, playbuzz_url, title and img_medium, and
 * exposes it as notification content. URLs starting with "//" get "http:" put in front. The click
 * URL also gains each extra parameter as a query parameter.
 */
package com.evririo.lockscreen.notifications.playbuzz;

import android.net.Uri;
import android.view.View;

import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.utils.KeepClass;

import java.io.Serializable;
import java.util.Map;

public class PlaybuzzResponseEntity implements AbsNotification.NotificationContent, KeepClass, Serializable {
    private String description;
    private String playbuzz_url;
    private String title;
    private String img_medium;
    /**
     * Not bound from the feed in practice; the fetch task sets it through setExtraParams after
     * parsing.
     */
    private Map<String, String> mExtraParams;

    public String getImgThumbnailUrl() {
        return fixUrl(img_medium);
    }

    private static String fixUrl(String urlString) {
        if (urlString.startsWith("//")) {
            return "http:" + urlString;
        }
        return urlString;
    }

    public String getClickUrl() {
        String url = fixUrl(playbuzz_url);

        if (mExtraParams != null && mExtraParams.size() > 0) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String key : mExtraParams.keySet()) {
                builder.appendQueryParameter(key, mExtraParams.get(key));
            }
            url = builder.build().toString();
        }
        return url;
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
    public String getIconUrl() {
        return getImgThumbnailUrl();
    }

    @Override
    public View bindAndCreateView(TemplateBuilder notificationView) {
        return notificationView.buildView(this);
    }

    public Map<String, String> getExtraParams() {
        return mExtraParams;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        mExtraParams = extraParams;
    }
}
