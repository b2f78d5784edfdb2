/*
 * Shows or hides an element and reports whether it is still animating.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

public interface Showable {
    void show();

    void hide();

    boolean isAnimating();
}
