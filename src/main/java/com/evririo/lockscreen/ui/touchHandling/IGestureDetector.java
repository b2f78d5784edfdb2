package com.evririo.lockscreen.ui.touchHandling;

/**
 * A gesture detector interface
 *
 * @param <ControlledType>
 * This type parameter is used by the {@link ClickListener} interface for
 * {@link ClickListener#onClick(Object)} method.
 */
public interface IGestureDetector<ControlledType> extends TouchHandler {

    /**
     * Defines the direction in which a scrolling views moves.
     */
    enum ScrollType {
        /**
         * The scrolling view is scrolled horizontally.
         */
        HORIZONTAL,

        /**
         * The scrolling view is scrolled vertically.
         */
        VERTICAL,

        /**
         * Use this value when there is no scroll at all.
         */
        NONE;
    }

    /**
     * Sets the click listener
     */
    void setClickListener(ClickListener<ControlledType> clickListener);

    /**
     * Set the touch listener, a event that is raised when screen is touched down and
     * each time it is released
     */
    void setTouchListener(TouchStateListener touchListener);


    /**
     * Set the scroll listener
     */
    void setScrollListener(ScrollListener scrollListener);

    /**
     * Set the type of scrolling that the view has: either vertical, horizontal, or none. Check the enumeration value
     * for more details.
     */
    void setScrollType(ScrollType scrollType);

    /**
     * Gets the click listener
     */
    ClickListener<ControlledType> getClickListener();
}
