package com.evririo.start.server.recommender.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Gives an existing starter, named by {@link #getName()}, the slider icons at the two URLs.
 */
public class DrawerSetter extends OnOffApp {

    @SerializedName("sliderIconCollapsed")
    private String sliderIconCollapsed;

    @SerializedName("sliderIconExpanded")
    private String sliderIconExpanded;

    public String getSliderIconCollapsed() {
        return sliderIconCollapsed;
    }

    public String getSliderIconExpanded() {
        return sliderIconExpanded;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o)
                && Objects.equals(sliderIconCollapsed, ((DrawerSetter) o).sliderIconCollapsed)
                && Objects.equals(sliderIconExpanded, ((DrawerSetter) o).sliderIconExpanded);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), sliderIconCollapsed, sliderIconExpanded);
    }

    @Override
    public String toString() {
        return super.toString() + "{collapsed='" + sliderIconCollapsed + "', expanded='" + sliderIconExpanded + "'}";
    }
}
