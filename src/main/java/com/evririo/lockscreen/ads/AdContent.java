package com.evririo.lockscreen.ads;

import android.graphics.Bitmap;

/**
 * An ad of the lock screen's own ad server: an image that opens the click URL.
 */
public abstract class AdContent {

    /**
     * True once the ad can be shown.
     */
    public boolean loaded;
    protected boolean bitmapLoaded;

    private final String imageUrl;
    private final String clickUrl;

    public AdContent(String imageUrl, String clickUrl) {
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    /**
     * @return the ad's image when it is at hand; otherwise starts loading it and tells the listener
     */
    public abstract Bitmap loadBitmap(AdHolder.AdLoadListener listener);

    /**
     * Reports that the ad was shown.
     */
    public abstract void trackImpression();

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
