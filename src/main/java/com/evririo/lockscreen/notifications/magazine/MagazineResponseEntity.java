/*
 * Holds one magazine entry, which Gson fills from JSON fields matching the field names, and
 * exposes it as notification content whose icon is its image URL.
 */
package com.evririo.lockscreen.notifications.magazine;

import android.support.annotation.Nullable;
import android.view.View;

import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;

import java.io.Serializable;

public class MagazineResponseEntity implements Serializable, AbsNotification.NotificationContent {

    private String imgUrl;
    private String title;
    private String description;
    private String actionUri;
    private String recommenderId;
    @Nullable
    private String id;
    private boolean reportNotification;

    public String getImageUrl() {
        return imgUrl;
    }

    public String getActionUri() {
        return actionUri;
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
        return getImageUrl();
    }

    public boolean isReportNotification() {
        return reportNotification;
    }

    public String getRecommenderId() {
        return recommenderId;
    }

    @Override
    public View bindAndCreateView(TemplateBuilder notificationView) {
        return notificationView.buildView(this);
    }

    @Nullable
    public String getId() {
        return id;
    }
}
