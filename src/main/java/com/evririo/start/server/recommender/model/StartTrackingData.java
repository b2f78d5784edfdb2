package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

/**
 * Usage tracking: report every N syncs, and whether the user is asked first.
 */
public class StartTrackingData implements KeepClass {

    @SerializedName("reportEveryXsyncs")
    public int reportEveryXsyncs;

    @SerializedName("askUser")
    public boolean askUser;
}
