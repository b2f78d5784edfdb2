package com.evririo.lockscreen.ui.touchHandling;

/**
 * Listener for a gesture that was cancelled before it ended.
 *
 * @param <ControlledType> the type of the element the gesture was on
 */
public interface CancelListener<ControlledType> {

    /**
     * Called when the gesture in progress has been cancelled.
     */
    void onCancel();
}
