package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

/**
 * An A/B test group: the value {@link #getValue()} of the test {@link #getKey()}.
 */
public class ABTestingData implements KeepClass {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
