package com.evririo.lockscreen.ui.touchHandling;

import android.view.MotionEvent;

/**
 * Anything that takes part in the scene's touch routing: it receives the touch events and can be
 * told to drop the gesture in progress.
 */
public interface TouchHandler {

    /**
     * Handles a touch event.
     *
     * @return true if the event was consumed
     */
    boolean onTouch(MotionEvent event);

    /**
     * Cancels the gesture in progress, if any.
     */
    void cancel();
}
