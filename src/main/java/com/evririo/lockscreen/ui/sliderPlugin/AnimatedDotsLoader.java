/*
 * Draws a loading indicator of three dots in a row, each filled with a colour picked at random
 * from a resource palette, all sharing one radius that pulses between zero and a
 * dimension-resource radius. One ValueAnimator feeds onAnimationUpdate, which stores the radius
 * and posts a redraw; onDraw reads that value, and onLayout places the row so the middle dot sits
 * at the view's centre. Visibility changes start or cancel the animator, and colours are picked
 * again each time it restarts.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.evririo.lockscreen.go.R;

import java.util.Random;

public class AnimatedDotsLoader extends LoadingView.LoadingAnimation implements ValueAnimator.AnimatorUpdateListener {

    private float animatedRadius;
    private float dotRadius;
    private ValueAnimator mValueAnimator;
    /**
     * The length of this array sets the dot count that both onDraw and onLayout use.
     */
    private int[] dotColors = new int[3];
    private Paint mPaint = new Paint();
    private PointF startPoint = new PointF();
    private PointF drawPoint = new PointF();
    private int[] palette;

    public AnimatedDotsLoader(View view) {
        super(view);
        init();
    }

    private void init() {
        Resources resources = view.getResources();
        palette = resources.getIntArray(R.array.mz_sdk_animated_dots_palette);
        pickRandomColors();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        dotRadius = resources.getDimension(R.dimen.mz_sdk_animated_dot_radius);
        // The radius runs from 0 to dotRadius in 500 ms and then back, forever, so the dots grow
        // and shrink together.
        mValueAnimator = ValueAnimator.ofFloat(0, dotRadius);
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(this);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
    }

    private void pickRandomColors() {
        Random random = new Random();

        for (int i = 0; i < dotColors.length; i++) {
            // Colours are picked with replacement, so two dots can share a colour; the palette
            // must not be empty, because nextInt(0) throws.
            int colorIndex = random.nextInt(palette.length);
            dotColors[i] = palette[colorIndex];
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawPoint.set(startPoint);

        for (int i = 0; i < dotColors.length; i++) {
            mPaint.setColor(dotColors[i]);
            canvas.drawCircle(drawPoint.x, drawPoint.y, animatedRadius, mPaint);
            // Centres sit four radii apart, which leaves a gap of two radii between full-size
            // dots.
            drawPoint.x += dotRadius * 4;
        }
    }

    @Override
    public void stop() {
        mValueAnimator.cancel();
    }

    @Override
    public void start() {
        if (view.getVisibility() == View.VISIBLE && !mValueAnimator.isRunning()) {
            mValueAnimator.start();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // For three dots this is 6r - 2r = 4r, plus 4r, giving 8r, the distance from the first
        // centre to the last; subtracting half of it from the midpoint centres the middle dot.
        float width = dotRadius * 2 * dotColors.length - dotRadius * 2;
        width += dotRadius * 2 * (dotColors.length - 1);

        startPoint.x = (right - left) / 2 - width / 2;
        startPoint.y = (bottom - top) / 2;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (mValueAnimator != null) {
            if (visibility == View.VISIBLE) {
                if (!mValueAnimator.isRunning()) {
                    pickRandomColors();
                    mValueAnimator.start();
                }
            } else {
                mValueAnimator.cancel();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        animatedRadius = (float) animation.getAnimatedValue();
        view.postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
    }
}
