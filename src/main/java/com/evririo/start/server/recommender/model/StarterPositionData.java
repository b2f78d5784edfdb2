package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

/**
 * The drawing position of the starter named {@link #getStarterName()}.
 */
public class StarterPositionData implements KeepClass {

    @SerializedName("starterName")
    private String starterName;

    @SerializedName("position")
    private int position;

    public String getStarterName() {
        return starterName;
    }

    public int getPosition() {
        return position;
    }
}
