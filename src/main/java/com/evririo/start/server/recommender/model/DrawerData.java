package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * A dynamic starter (drawer) that the server adds, read from the data of a "DRAWER"
 * {@link GeneralSetter}: its name, title and icons.
 */
public class DrawerData implements KeepClass {

    public static final String COLUMN_STARTER_NAME = "starterName";

    @DatabaseField(columnName = "drawerId", generatedId = true)
    private int drawerId;

    @SerializedName("starterName")
    @DatabaseField(columnName = COLUMN_STARTER_NAME)
    private String starterName;

    @SerializedName("starterTitle")
    @DatabaseField(columnName = "starterTitle")
    private String starterTitle;

    @SerializedName("starterDescription")
    @DatabaseField(columnName = "starterDescription")
    private String starterDescription;

    @SerializedName("sliderIconCollapsed")
    @DatabaseField(columnName = "sliderIconCollapsed")
    private String sliderIconCollapsed;

    @SerializedName("sliderIconExpanded")
    @DatabaseField(columnName = "sliderIconExpanded")
    private String sliderIconExpanded;

    @SerializedName("settingsIcon")
    @DatabaseField(columnName = "settingsIcon")
    private String settingsIcon;

    /**
     * The setter that brought this data; set after parsing, stored by its name.
     */
    @DatabaseField(columnName = "originator", foreign = true, foreignAutoRefresh = true)
    private GeneralSetter originator;

    public DrawerData() {
    }

    public DrawerData(String starterName) {
        this.starterName = starterName;
    }

    public int getDrawerId() {
        return drawerId;
    }

    public void setDrawerId(int drawerId) {
        this.drawerId = drawerId;
    }

    public String getStarterName() {
        return starterName;
    }

    /**
     * @return the title shown for the starter, its name when the server gives none
     */
    public String getStarterTitle() {
        return starterTitle == null ? starterName : starterTitle;
    }

    public String getStarterDescription() {
        return starterDescription;
    }

    public String getSliderIconCollapsed() {
        return sliderIconCollapsed;
    }

    public String getSliderIconExpanded() {
        return sliderIconExpanded;
    }

    public String getSettingsIcon() {
        return settingsIcon;
    }

    public GeneralSetter getOriginator() {
        return originator;
    }

    public void setOriginator(GeneralSetter originator) {
        this.originator = originator;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{drawerId=" + drawerId + ", starterName='" + starterName
                + "', collapsed='" + sliderIconCollapsed + "', expanded='" + sliderIconExpanded
                + "', settingsIcon='" + settingsIcon + "'}";
    }
}
