/*
 * Gson target for one next-article entry: the four JSON fields fill the private members, and the
 * overridden getters expose them through the DefaultPriceInfo contract.
 */
package com.evririo.lockscreen.plugins.webview;

import com.evririo.lockscreen.notifications.DefaultPriceInfo;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.google.gson.annotations.SerializedName;

/**
 * A next-article entry parsed from the server response.
 **/
public class ArticleNotification extends DefaultPriceInfo {

    /**
     * The JSON key actionUri becomes the click URL returned by getClickUrl.
     */
    @SerializedName("actionUri")
    private String mActionUrl;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("imgUrl")
    private String mIconUrl;

    @SerializedName("title")
    private String mTitle;

    @Override
    public String getIconUrl() {
        return mIconUrl;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getClickUrl() {
        return mActionUrl;
    }

    @Override
    public String getTrackingPrefix() {
        // Fixed source value for every entry, independent of the parsed fields.
        return NotificationDAO.Source.NEXT_ARTICLE.getValue();
    }
}
