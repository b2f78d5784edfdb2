package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

/**
 * When to ask for the user's consent.
 */
public class UserConsentData implements KeepClass {

    @SerializedName("minutesUntilShow")
    public int minutesUntilShow;
}
