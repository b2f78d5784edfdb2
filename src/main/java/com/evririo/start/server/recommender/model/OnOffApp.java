package com.evririo.start.server.recommender.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Turns a starter (plugin) on or off, and sets whether the user may toggle it and sees it in the
 * settings. A null flag leaves that state as it is.
 */
public class OnOffApp extends AbstractSetter {

    @SerializedName("pluginID")
    private Integer pluginID;

    /**
     * 100 means the state is enforced over the user's own choice.
     */
    @SerializedName("probability")
    private Number probability = 0;

    @SerializedName("enable")
    private Boolean enable;

    @SerializedName("toggle")
    private Boolean toggle;

    @SerializedName("visible")
    private Boolean visible;

    public Integer getPluginID() {
        return pluginID;
    }

    public Number getProbability() {
        return probability;
    }

    public Boolean isEnable() {
        return enable;
    }

    public Boolean isToggle() {
        return toggle;
    }

    public Boolean isVisible() {
        return visible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final OnOffApp other = (OnOffApp) o;
        return Objects.equals(name, other.name)
                && Objects.equals(pluginID, other.pluginID)
                && Objects.equals(probability == null ? null : probability.doubleValue(),
                        other.probability == null ? null : other.probability.doubleValue())
                && Objects.equals(enable, other.enable)
                && Objects.equals(toggle, other.toggle)
                && Objects.equals(visible, other.visible);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, pluginID, enable, toggle, visible);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name='" + name + "', pluginID=" + pluginID
                + ", probability=" + probability + ", enable=" + enable + ", toggle=" + toggle
                + ", visible=" + visible + '}';
    }
}
