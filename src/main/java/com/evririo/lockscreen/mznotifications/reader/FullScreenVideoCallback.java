package com.evririo.lockscreen.mznotifications.reader;

/**
 * Told when a page's video enters and leaves full screen.
 */
public interface FullScreenVideoCallback {

    void onFullScreenOpened();

    void onFullScreenClosed();
}
