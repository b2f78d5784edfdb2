package com.evririo.lockscreen.ui.touchHandling;

/**
 * A listener interface for the scroll events
 */
public interface ScrollListener {

    /**
     * Called when the user scrolls the element slightly
     *
     * @param distance the distance moved
     */
    void onScroll(int distance);

    /**
     * Called when the fling done by the user ends
     *
     * @param x X position of the gesture
     * @param y Y position of the gesture
     * @param velocityX X velocity vector
     * @param velocityY Y velocity vector
     */
    void onFling(int x, int y, int velocityX, int velocityY);

    /**
     * Called when user starts to touch the screen
     */
    void onTouchDown();
}
