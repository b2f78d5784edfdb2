package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.ui.sliderPlugin.scroller.ScrollCallback;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.ScrollListener;

/**
 * Layout that can be swiped away horizontally. When the swipe is released or cancelled
 * the animation listener is notified.
 * 
 */
public class RemovableRelativeLayout extends ChildRelativeLayout implements ScrollCallback, ScrollListener {

    /**
     * The interface is used for report when scrolling was finished.
     */
    public interface AnimationListener {
        /**
         * Called to notify that view was dragged or scrolled to one of side and should be starts to animate (continue) its move to borders.
         */
        public void start();
    }

    /**
     * Horizontal drag offset in pixels. It is applied only in draw, so layout bounds and touch
     * area do not move.
     */
    private int animatedX = 0;
    private int animatedY = 0;

    private AnimationListener animationListener;

    public RemovableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getGestureController().setScrollType(IGestureDetector.ScrollType.HORIZONTAL);
        getGestureController().setScrollListener(this);
    }

    /**
     * Sets alpha for all children.
     */
    public void setAlphaToChildren(float alpha) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(alpha);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        // The translation wraps super.draw, so background and children shift together. restore()
        // keeps it from affecting later drawing.
        canvas.translate(animatedX, 0);

        super.draw(canvas);

        canvas.restore();
    }

    @Override
    public boolean onTouch(MotionEvent ev) {

        // On release with any offset the listener finishes the move. It is called without a null
        // check, so it must be set before a drag can happen.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {

            if (Math.abs(animatedX) > 0) {
                animationListener.start();
            }

        }
        return super.onTouch(ev);
    }

    public int getAnimatedX() {
        return animatedX;
    }

    public int getAnimatedY() {
        return animatedY;
    }

    @Override
    public void onScroll(int offsetX) {
        // The sign is inverted: an offset of 10 from 0 gives animatedX -10.
        final int newX = animatedX - offsetX;

        setAnimatedX(newX);
    }

    @Override
    public void onFling(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void onTouchDown() {
    }

    @Override
    public void cancel() {
        // A cancelled drag is also handed to the listener to finish.
        if (Math.abs(animatedX) > 0) {
            animationListener.start();
        }
        getGestureController().cancel();
    }

    public int getAnimatedEndX() {
        return getWidth();
    }

    public void setAnimatedX(int newX) {
        animatedX = newX;
        final int width = getWidth();
        final int absX = Math.abs(animatedX);
        // Alpha falls linearly with distance, e.g. width 400 and offset 100 give 0.75. Past the
        // width the value goes negative.
        final float alphaStep = (float) (width - absX) / width;
        setAlphaToChildren(alphaStep);
    }

    public int getAnimatedEndY() {
        return getHeight();
    }

    public void setAnimatedY(int newY) {
        animatedY = newY;
        RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        // Only mutates the existing params without requesting layout, so the height applies on the
        // next layout pass.
        params.height = animatedY;
    }

    @Override
    public void onScrollFinished() {
        animatedX = 0;
        animatedY = 0;
        // Replacing the params discards any earlier ones set on this view, such as margins or
        // relative rules.
        setAlphaToChildren(1.0f);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Retrieve the animation listener.
     */
    public AnimationListener getAnimationListener() {
        return animationListener;
    }

    /**
     * Set listener that is told to start the animation when a swipe is released
     * or cancelled. Only one listener can be used at the moment
     */
    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }
}
