package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import com.evririo.lockscreen.ui.sliderPlugin.Showable;

/**
 * Interface that can be used by subviews aiming to know parent sliding showable.
 */
public interface SlidingViewAware {

    /**
     * Initialize view
     * @param slidingView sliding showable serving as a parent for this view.
     */
    void setSlidingView(Showable slidingView);

}
