package com.evririo.lockscreen.mznotifications;

import com.evririo.lockscreen.utils.KeepClass;

/**
 * Receives magazine content-display, feed-load and article-click events.
 */
public interface MagazineEventsListener extends KeepClass {
    /**
     * Invoked on first load of magazine content
     */
    void onContentDisplayed();

    /**
     * Invoked on magazine feeds first loaded
     */
    void onInitFeedsLoaded();

    /**
     * Invoked on article clicked
     *
     * @param url article URL.
     */
    boolean onArticleClicked(String url);
}
