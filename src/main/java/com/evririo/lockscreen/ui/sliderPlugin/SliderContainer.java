/*
 * A touch-handling container of slider children that can be reset, placed on a side, scrolled to
 * an index and offset, and observed through scroll listeners.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

public interface SliderContainer extends TouchHandler {
    void reset();

    void setSide(SliderChild.Side side);

    void addListener(SlidingControler.ScrollListener listener);

    void removeListener(SlidingControler.ScrollListener listener);

    boolean isAnimated();

    void setCurrentIndex(int i);

    void scrollToPosition(int i, int scrollX);
}
