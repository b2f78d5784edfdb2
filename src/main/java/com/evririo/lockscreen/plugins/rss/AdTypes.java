/*
 * Lists the ad kinds; each constant's SerializedName string lets Gson map that JSON value to it,
 * and getValue returns the same string.
 */
package com.evririo.lockscreen.plugins.rss;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

public enum AdTypes implements KeepClass {
    @SerializedName("Yahoo")
    @Deprecated
    YAHOO("Yahoo"),

    @SerializedName("AdMob")
    ADMOB("AdMob"),

    @SerializedName("Yume_preroll")
    @Deprecated
    YUME_PREROLL("Yume_preroll"),

    @SerializedName("Yume_midroll")
    @Deprecated
    YUME_MIDROLL("Yume_midroll"),

    @SerializedName("Mobitech_banner")
    MOBITECH_BANNER("Mobitech_banner"),

    @SerializedName("Mobitech_next_article")
    MOBITECH_NEXT_ARTICLE("Mobitech_next_article");

    /**
     * Same text as the constant's SerializedName.
     */
    private String mValue;

    private AdTypes(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
