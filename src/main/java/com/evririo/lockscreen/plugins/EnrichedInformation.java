/*
 * Copies the starter enrichment fields from an EnrichedDrawerData once, at construction, and
 * exposes them through getters. Text and text size are the only values the getters resolve rather
 * than return as stored.
 */
package com.evririo.lockscreen.plugins;

import android.content.Context;

import com.evririo.start.server.recommender.model.EnrichedDrawerData;

/**
 * Enriched information of a drawer, taken from {@link EnrichedDrawerData}.
 *
 */
public class EnrichedInformation {

    private String imageUrl;
    private int imageResId;
    private String text;
    private boolean fromServer;
    private int textResId;
    private String textStyle;
    private String[] styledWords;
    private String textColor;
    private float textSize;
    private String textLink;
    private boolean loadingIndicatorEnabled;

    /**
     * With null data, every field keeps its Java default: null strings and arrays, 0 for numbers
     * and false for flags.
     */
    public EnrichedInformation(EnrichedDrawerData enrichedData) {
        if (enrichedData != null) {
            imageUrl = enrichedData.getStarterEnrichedUrlImage();
            imageResId = enrichedData.getStarterEnrichedImageResource();
            textStyle = enrichedData.getStarterEnrichedTextStyle();
            styledWords = enrichedData.getStarterEnrichedTextStyledWordInText();
            textColor = enrichedData.getStarterEnrichedTextColor();
            textSize = enrichedData.getStarterEnrichedTextSize();
            textLink = enrichedData.getStarterEnrichedTextLink();
            loadingIndicatorEnabled = enrichedData.isStarterLoadingIndicatorEnabled();
            fromServer = enrichedData.isFromServer();
            text = enrichedData.getStarterEnrichedText();
            textResId = enrichedData.getStarterEnrichedTextResId();
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getText(Context context) {
        // Server text is returned as is. Otherwise the stored resource id is resolved through the
        // given context, so the text follows the current locale.
        return isFromServer() ? text : context.getResources().getString(textResId);
    }

    private boolean isFromServer() {
        return fromServer;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public String[] getStyledWords() {
        return styledWords;
    }

    public String getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        // A stored size of 0 counts as unset. For example, 0 gives 14 and 18 gives 18.
        return textSize == 0 ? 14 : textSize;
    }

    public String getTextLink() {
        return textLink;
    }

    public boolean isLoadingIndicatorEnabled() {
        return loadingIndicatorEnabled;
    }
}
