/*
 * Callbacks for a slider child that starts a drag, expands or collapses.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

public interface SliderChildListener {
    void onStartDrag(SliderChild aSliderChild);

    void onExpand(SliderChild aSliderChild);

    void onCollapse(SliderChild aSliderChild);
}
