package com.evririo.start.server.recommender.model;

import com.google.gson.annotations.SerializedName;

/**
 * A server theme: a zip at {@link #getThemeFileUrl()} that is unpacked under the theme's name.
 */
public class ThemeSetter extends AbstractSetter {

    @SerializedName("enable")
    private Boolean enable;

    @SerializedName("title")
    private String title;

    @SerializedName("themeVersion")
    private int themeVersion;

    @SerializedName("themeFileUrl")
    private String themeFileUrl;

    @SerializedName("logoUrl")
    private String logoUrl;

    @SerializedName("thumbnailUrl")
    private String thumbnailUrl;

    /**
     * @return false only when the server turns the theme off
     */
    public boolean isEnable() {
        return enable == null || enable;
    }

    public String getTitle() {
        return title;
    }

    public int getThemeVersion() {
        return themeVersion;
    }

    public String getThemeFileUrl() {
        return themeFileUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public String toString() {
        return "ThemeSetter{name='" + name + "', title='" + title + "', version=" + themeVersion
                + ", url='" + themeFileUrl + "'}";
    }
}
