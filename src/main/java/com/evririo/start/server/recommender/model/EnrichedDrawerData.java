package com.evririo.start.server.recommender.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * {@link DrawerData} with the text and image shown under the starter. Data from the server
 * carries texts and URLs; local data (built with {@link Builder}) carries resource ids.
 */
@DatabaseTable(tableName = "enriched_drawer_data")
public class EnrichedDrawerData extends DrawerData {

    @SerializedName("starterEnrichedUrlImage")
    @DatabaseField(columnName = "starterEnrichedUrlImage")
    private String starterEnrichedUrlImage;

    @DatabaseField(columnName = "starterEnrichedImageResource")
    private int starterEnrichedImageResource;

    @SerializedName("starterEnrichedText")
    @DatabaseField(columnName = "starterEnrichedText")
    private String starterEnrichedText;

    @DatabaseField(columnName = "starterEnrichedTextResId")
    private int starterEnrichedTextResId;

    @SerializedName("starterEnrichedTextStyle")
    @DatabaseField(columnName = "starterEnrichedTextStyle")
    private String starterEnrichedTextStyle;

    @SerializedName("starterEnrichedTextStyledWordInText")
    @DatabaseField(columnName = "starterEnrichedTextStyledWordInText", dataType = DataType.SERIALIZABLE)
    private String[] starterEnrichedTextStyledWordInText;

    @SerializedName("starterEnrichedTextColor")
    @DatabaseField(columnName = "starterEnrichedTextColor")
    private String starterEnrichedTextColor;

    @SerializedName("starterEnrichedTextSize")
    @DatabaseField(columnName = "starterEnrichedTextSize")
    private float starterEnrichedTextSize;

    @SerializedName("starterEnrichedTextLink")
    @DatabaseField(columnName = "starterEnrichedTextLink")
    private String starterEnrichedTextLink;

    @SerializedName("starterLoadingIndicatorEnabled")
    @DatabaseField(columnName = "starterLoadingIndicatorEnabled")
    private boolean starterLoadingIndicatorEnabled = true;

    /**
     * Data parsed from the server's JSON keeps true; the local {@link Builder} sets false.
     */
    @DatabaseField(columnName = "fromServer")
    private boolean fromServer = true;

    public EnrichedDrawerData() {
    }

    public EnrichedDrawerData(String starterName) {
        super(starterName);
    }

    public String getStarterEnrichedUrlImage() {
        return starterEnrichedUrlImage;
    }

    public int getStarterEnrichedImageResource() {
        return starterEnrichedImageResource;
    }

    public String getStarterEnrichedText() {
        return starterEnrichedText;
    }

    public int getStarterEnrichedTextResId() {
        return starterEnrichedTextResId;
    }

    public String getStarterEnrichedTextStyle() {
        return starterEnrichedTextStyle;
    }

    public String[] getStarterEnrichedTextStyledWordInText() {
        return starterEnrichedTextStyledWordInText;
    }

    public String getStarterEnrichedTextColor() {
        return starterEnrichedTextColor;
    }

    public float getStarterEnrichedTextSize() {
        return starterEnrichedTextSize;
    }

    public String getStarterEnrichedTextLink() {
        return starterEnrichedTextLink;
    }

    public boolean isStarterLoadingIndicatorEnabled() {
        return starterLoadingIndicatorEnabled;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    /**
     * Builds local enriched data from resources.
     */
    public static class Builder {
        private final EnrichedDrawerData data = new EnrichedDrawerData();

        public Builder() {
            data.fromServer = false;
        }

        public Builder starterEnrichedImageResource(int resId) {
            data.starterEnrichedImageResource = resId;
            return this;
        }

        public Builder starterEnrichedTextResId(int resId) {
            data.starterEnrichedTextResId = resId;
            return this;
        }

        public Builder starterEnrichedTextColor(String color) {
            data.starterEnrichedTextColor = color;
            return this;
        }

        public Builder starterEnrichedTextSize(float size) {
            data.starterEnrichedTextSize = size;
            return this;
        }

        public Builder starterEnrichedTextLink(String link) {
            data.starterEnrichedTextLink = link;
            return this;
        }

        public EnrichedDrawerData build() {
            return data;
        }
    }
}
