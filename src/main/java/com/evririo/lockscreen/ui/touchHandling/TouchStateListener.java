package com.evririo.lockscreen.ui.touchHandling;

/**
 * Receives touch down and touch up for each gesture.
 */
public interface TouchStateListener {

    /**
     * Called when user starts touching the screen
     */
    void onTouchDown();

    /**
     * Called when the user has stopped touching the screen
     */
    void onTouchUp();
}
