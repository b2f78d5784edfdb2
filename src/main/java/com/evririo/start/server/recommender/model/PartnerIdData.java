package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

/**
 * The distribution partner's id.
 */
public class PartnerIdData implements KeepClass {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
