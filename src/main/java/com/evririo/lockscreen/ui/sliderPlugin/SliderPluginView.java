/*
 * A touch-handling view that shows a plugin's screens inside the slider, follows the slider's
 * movement through onSlide, scrolls between screens by index, and draws itself onto a given canvas
 * with a paint it exposes.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

public interface SliderPluginView extends SlidingControler.ScrollListener, TouchHandler {
    void setPlugin(ILockScreenPlugin plugin);

    int getCurrentScreen();

    void scrollToScreen(int aIndex);

    @Override
    void onSlide(float y);

    void setSide(SliderChild.Side side);

    void setHeight(int aHeight) ;

    void draw(Canvas c);

    void addListener(TouchHandler aTouchHandler);

    Paint getPaint();
}
