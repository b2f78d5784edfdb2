package com.evririo.lockscreen.ui.sliderPlugin;

import android.view.MotionEvent;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

/**
 * Base implementation of touch handler for slider child views
 *
 */
public abstract class AbstractSliderTouchHandler implements SliderPluginView {

    protected SliderChild.Side side;
    protected float sensitivity = 0.7f;
    protected int mHeight;
    protected int sliderWidth;
    protected int offsetX;

    /** owner plugin of this view */
    protected ILockScreenPlugin mPlugin;

    /** receives touches inside the touch area */
    protected TouchHandler touchListener;

    /**
     * Constructor
     * @param sliderWidth width of slider
     */
    public AbstractSliderTouchHandler(int sliderWidth) {
        this.sliderWidth = sliderWidth;
    }

    @Override
    public void setHeight(final int height) {
        mHeight = height;
    }

    @Override
    public void setSide(final SliderChild.Side pageSide) {
        side = pageSide;
        // A left-side slider is shifted by its full width, so width 300 gives offsetX -300. The
        // right side stays at 0.
        offsetX = (side == SliderChild.Side.Left ? -sliderWidth : 0);
    }

    @Override
    public void setPlugin(final ILockScreenPlugin plugin) {
        mPlugin = plugin;
    }

    @Override
    public void cancel() {
    }

    @Override
    public int getCurrentScreen() {
        return 0;
    }

    @Override
    public void scrollToScreen(int screen) {
    }

    /**
     * @param event
     * @return if touch event is inside touch area of view
     */
    private boolean isInsideTouchArea(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        boolean isInsideHeight = (y >= 0f && y <= mHeight);
        // The right side accepts x from 0 to sliderWidth and the left side any x at or below 0.
        // Bounds are inclusive, and y must lie between 0 and mHeight.
        boolean isInsideWidth = side == SliderChild.Side.Right ? (x >= 0f && x <= sliderWidth) : (x <= 0f);
        return (isInsideWidth && isInsideHeight);
    }

    @Override
    public void addListener(TouchHandler touchHandler) {
        touchListener = touchHandler;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        boolean isInsideViewBounds = isInsideTouchArea(event);

        // propagate only if a listener has been set
        if (isInsideViewBounds && touchListener != null) {
            touchListener.onTouch(event);
        }
        // Reports whether the event lay inside the touch area, even when no listener received it.
        return isInsideViewBounds;
    }

    public void setSensitivity(final float sensitivity) {
        this.sensitivity = sensitivity;
    }

}
