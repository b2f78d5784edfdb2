package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

/**
 * A web service that finds the URL of an image for an artist or album name.
 */
public interface ImageSource {

    /**
     * Runs on a worker thread; null when nothing was found.
     */
    String getImageUri(String searchString, ImageSearcher.Type type);
}
