package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;

import com.evririo.lockscreen.ui.animation.ArrowOpacityAnimation;
import com.evririo.lockscreen.ui.child.SceneChild;

/**
 * Scene child showing the pulsing arrows of an {@link ArrowDrawable}. Its position is the left end
 * of the row, centred vertically.
 */
public class ArrowView extends SceneChild {

    private final ArrowDrawable arrows;

    public ArrowView(Context context, ArrowOpacityAnimation.Direction direction) {
        super(context, 0);
        arrows = new ArrowDrawable(context, direction);
        onMeasure(0, 0);
        onLayout();
    }

    @Override
    public void onMeasure(int w, int h) {
        mWidth = arrows.getIntrinsicWidth();
        mHeight = arrows.getIntrinsicHeight();
        arrows.setBounds(0, 0, mWidth, mHeight);
    }

    @Override
    public void onLayout() {
        setOffset(0, -mHeight / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        arrows.setAlpha(mOpacity);
        arrows.draw(canvas);
    }

    @Override
    public boolean isAnimated() {
        return arrows.isAnimationRunning();
    }

    public void showArrows() {
        arrows.showArrows();
    }

    public void hideArrows() {
        arrows.hideArrows();
    }
}
