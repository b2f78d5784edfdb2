/*
 * Callback invoked once a scroll has finished.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

public interface ScrollCallback {
    void onScrollFinished();
}
