package com.evririo.start.server.recommender.model;

import com.google.gson.annotations.SerializedName;

/**
 * A starter that shows content of another app, named by {@link #getPackageName()}. While the app
 * is not installed the starter shows the content given here.
 */
public class ExternalPluginSetter extends AbstractSetter {

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    /**
     * An {@code apk://<package>#<resource id>} address or a URL.
     */
    @SerializedName("iconUrl")
    private String iconUrl;

    @SerializedName("contentTitle")
    private String contentTitle;

    @SerializedName("contentText")
    private String contentText;

    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("actionUrl")
    private String actionUrl;

    @SerializedName("enable")
    private boolean enable;

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentText() {
        return contentText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "ExternalPluginSetter{name='" + name + "', packageName='" + packageName + "', enable=" + enable + '}';
    }
}
