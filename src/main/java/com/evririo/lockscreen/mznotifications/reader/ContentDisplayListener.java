/*
 * Callback for when page content becomes visible; ReaderView hides its loading dots.
 */
package com.evririo.lockscreen.mznotifications.reader;

public interface ContentDisplayListener {
    void onContentDisplayed();
}
