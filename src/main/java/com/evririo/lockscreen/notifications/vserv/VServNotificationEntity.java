/*
 * Holds one ad item read from JSON by Gson, which fills the four fields from the upper-case keys
 * given in @SerializedName. It exposes title, description, icon URL and click URL through getters,
 * and bindAndCreateView hands the entity to a TemplateBuilder to produce its view. It is
 * Serializable, so it can be passed between components in serialized form.
 */
package com.evririo.lockscreen.notifications.vserv;

import android.view.View;

import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VServNotificationEntity implements AbsNotification.NotificationContent, KeepClass, Serializable {

    @SerializedName(
            "TITLE_TEXT")
    private String mTitle;

    @SerializedName(
            "DESCRIPTION")
    private String mDescription;

    @SerializedName(
            "ICON_80x80")
    private String mIconUrl;

    @SerializedName(
            "CLICK_URL")
    private String mClickUrl;

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getIconUrl() {
        return mIconUrl;
    }

    @Override
    public View bindAndCreateView(TemplateBuilder builder) {
        // Passes itself to the builder, so the choice of layout belongs to the builder and not to
        // the entity.
        return builder.buildView(this);
    }

    public String getClickUrl() {
        return mClickUrl;
    }
}
