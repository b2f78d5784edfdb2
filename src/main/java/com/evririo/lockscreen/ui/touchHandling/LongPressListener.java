package com.evririo.lockscreen.ui.touchHandling;

/**
 * A listener interface the for a long press event
 */
public interface LongPressListener<ControlledType> {

    /**
     * Called when a view has been clicked and held.
     *
     * @param controlled the view that was clicked and held.
     */
    void onLongPress(ControlledType controlled);
}
