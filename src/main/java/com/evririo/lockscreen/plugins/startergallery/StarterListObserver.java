package com.evririo.lockscreen.plugins.startergallery;

/**
 * Told by the {@link StarterGalleryManager} that its lists changed (UI thread).
 */
public interface StarterListObserver {

    void refresh();
}
