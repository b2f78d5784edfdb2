/*
 * Base type for any item that shows an image. Subclasses supply the image type, id and subtitle,
 * and loadImage passes these, with the configured size, to the shared ImageSearchCache.
 * cancelImageLoad rebuilds the key from the same type and subtitle, so those must return the same
 * values between a load and its cancel, or the cancel misses the listener.
 */
package com.evririo.lockscreen.plugins.musicplayer.model;

import com.evririo.lockscreen.plugins.musicplayer.settings.MusicPlayerSettings;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearcher;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearchCache;

public abstract class MediaItem {

    /**
     * Taken from the singleton once per item, when the item is constructed.
     */
    private final ImageSearchCache imageSearchCache = ImageSearchCache.getInstance();

    protected abstract String getSubtitle();

    protected abstract int getImageId();

    protected abstract ImageSearcher.Type getImageType();

    public abstract int getPlaceholderIcon();

    public abstract String getDurationText();

    public abstract String getTitle();

    public void loadImage(ImageSearchCache.SearchListener image){
        ImageSearcher.Type type = getImageType();
        int id = getImageId();
        String searchString = getSubtitle();

        imageSearchCache.requestImage(type, id, searchString, MusicPlayerSettings.getImageSize(), image);
    }

    public void cancelImageLoad(ImageSearchCache.SearchListener image) {

        ImageSearcher.Type type = getImageType();
        String searchString = getSubtitle();
        if (image != null) {
            imageSearchCache.cancelRequest(type, searchString, image);
        }
    }
}
