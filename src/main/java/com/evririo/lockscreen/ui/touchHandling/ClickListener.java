package com.evririo.lockscreen.ui.touchHandling;

/**
 * Listener for a click detected by an {@link IGestureDetector}.
 *
 * @param <ControlledType> the type of the clicked element
 */
public interface ClickListener<ControlledType> {

    /**
     * Called when the element has been clicked.
     *
     * @param controlled the clicked element
     */
    void onClick(ControlledType controlled);
}
