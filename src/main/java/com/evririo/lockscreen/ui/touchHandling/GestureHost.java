package com.evririo.lockscreen.ui.touchHandling;

/**
 * A touch handler, usually a view, whose gestures are detected by an {@link IGestureDetector}
 * that callers can reach to set the listeners.
 *
 * @param <ControlledType> the type passed to the detector's listeners
 */
public interface GestureHost<ControlledType> extends TouchHandler {

    /**
     * @return the gesture detector of this host
     */
    IGestureDetector<ControlledType> getGestureController();
}
