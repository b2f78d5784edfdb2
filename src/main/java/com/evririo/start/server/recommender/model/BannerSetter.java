package com.evririo.start.server.recommender.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A banner, shown with the logo at {@link #getLogoUrl()}, for the starter named
 * {@link #getStarterName()}.
 */
public class BannerSetter extends OnOffApp {

    @SerializedName("starterName")
    private String starterName;

    @SerializedName("logoUrl")
    private String logoUrl;

    public String getStarterName() {
        return starterName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o)
                && Objects.equals(starterName, ((BannerSetter) o).starterName)
                && Objects.equals(logoUrl, ((BannerSetter) o).logoUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), starterName, logoUrl);
    }

    @Override
    public String toString() {
        return super.toString() + "{starterName='" + starterName + "', logoUrl='" + logoUrl + "'}";
    }
}
