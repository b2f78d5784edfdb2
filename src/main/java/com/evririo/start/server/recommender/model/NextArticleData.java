package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

/**
 * A "next article" page offered at the end of a web starter's page.
 */
public class NextArticleData implements KeepClass {

    @SerializedName("targetStarter")
    private String targetStarter;

    @SerializedName("url")
    private String url;

    public String getTargetStarter() {
        return targetStarter;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "NextArticleData{targetStarter='" + targetStarter + "', url='" + url + "'}";
    }
}
