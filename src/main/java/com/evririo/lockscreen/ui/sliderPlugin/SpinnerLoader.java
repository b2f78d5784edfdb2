/*
 * Draws a loading spinner from three stacked bitmaps centred in the view: a fixed base, a middle
 * layer that pulses in scale, and a top layer that rotates while pulsing the other way. Three
 * one-second animators run together in an AnimatorSet; onAnimationUpdate copies whichever value
 * changed into a field and posts a redraw. onDraw then applies those fields as canvas transforms
 * about the centre that onLayout computes. Visibility changes and detachment start or cancel the
 * whole set.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.Interpolator;

import com.evririo.lockscreen.go.R;

public class SpinnerLoader extends LoadingView.LoadingAnimation implements ValueAnimator.AnimatorUpdateListener {

    private static final String TAG = AnimatedDotsLoader.class.getSimpleName();
    private Bitmap middleBitmap;
    private Bitmap substrateBitmap;
    private Bitmap topBitmap;

    private ValueAnimator innerScaleAnimator;
    private ValueAnimator outerScaleAnimator;
    private ValueAnimator rotateAnimator;
    private AnimatorSet animatorSet;

    private float drawX;
    private float drawY;
    private Paint mPaint = new Paint();
    private PointF center = new PointF();
    private float rotation = 0.0f;
    private float outerScale = 1.0f;
    private float innerScale = 1.0f;
    /**
     * With t = input - 0.5 this returns min(1, 2 - 8t²): 0 at both ends, reaching 1 at about input
     * 0.15 and holding it until about 0.85, since input 0.25 gives 1.5, capped to 1. So the outer
     * scale sits at 0.6 and the inner scale at 1.0 for most of each second, and both swing back to
     * their start values around each restart.
     */
    private Interpolator pulseInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            float t = input - 0.5f;
            return Math.min(1f, 2f + t * (-8f * t));
        }
    };

    public SpinnerLoader(View view) {
        super(view);
        init();
    }

    private void init() {
        Resources resources = view.getResources();
        substrateBitmap = BitmapFactory.decodeResource(resources, R.drawable.substrate);
        middleBitmap = BitmapFactory.decodeResource(resources, R.drawable.esss);
        topBitmap = BitmapFactory.decodeResource(resources, R.drawable.cheeks);

        mPaint.setAntiAlias(true);

        // No interpolator is set here, so the rotation uses ValueAnimator's default
        // accelerate-decelerate easing rather than a constant speed.
        rotateAnimator = ValueAnimator.ofFloat(0, 360.0f);
        rotateAnimator.setDuration(1000);
        rotateAnimator.addUpdateListener(this);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);

        outerScaleAnimator = ValueAnimator.ofFloat(1.0f, 0.6f);
        outerScaleAnimator.setDuration(1000);
        outerScaleAnimator.addUpdateListener(this);
        outerScaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        outerScaleAnimator.setRepeatMode(ValueAnimator.RESTART);
        outerScaleAnimator.setInterpolator(pulseInterpolator);

        innerScaleAnimator = ValueAnimator.ofFloat(0.9f, 1.0f);
        innerScaleAnimator.setDuration(1000);
        innerScaleAnimator.addUpdateListener(this);
        innerScaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        innerScaleAnimator.setRepeatMode(ValueAnimator.RESTART);
        innerScaleAnimator.setInterpolator(pulseInterpolator);

        animatorSet = new AnimatorSet();
        // The animators are only started and cancelled as a set, so the three layers stay in step.
        animatorSet.playTogether(innerScaleAnimator, rotateAnimator, outerScaleAnimator);
    }


    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(substrateBitmap, drawX, drawY, mPaint);
        canvas.save();
        // Each layer is transformed inside its own save and restore, so the inner scale does not
        // carry over into the top layer's scale and rotation.
        canvas.scale(innerScale, innerScale, center.x, center.y);
        canvas.drawBitmap(middleBitmap, drawX, drawY, mPaint);
        canvas.restore();
        canvas.save();
        canvas.scale(outerScale, outerScale, center.x, center.y);
        canvas.rotate(rotation, center.x, center.y);
        canvas.drawBitmap(topBitmap, drawX, drawY, mPaint);
        canvas.restore();
    }

    @Override
    public void stop() {
        animatorSet.cancel();
    }

    @Override
    public void start() {
        // The rotate animator's state stands in for the set's, because all three animators start
        // together.
        if (view.getVisibility() == View.VISIBLE && !rotateAnimator.isRunning()) {
            animatorSet.start();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        center.x = (right - left) / 2f;
        center.y = (bottom - top) / 2f;
        // All three bitmaps are drawn at the substrate's top-left corner, so centring uses the
        // substrate's size: a 100 px bitmap in a 300 px wide view gives a centre of 150 and a
        // drawX of 100.
        drawX = center.x - substrateBitmap.getWidth() / 2f;
        drawY = center.y - substrateBitmap.getHeight() / 2f;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (animatorSet != null) {
            if (visibility == View.VISIBLE) {
                if (!animatorSet.isRunning()) {
                    animatorSet.start();
                }
            } else {
                animatorSet.cancel();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Identity checks send each of the three animators to its own field, and every update
        // posts a redraw.
        if (animation == rotateAnimator) {
            rotation = (float) animation.getAnimatedValue();
        } else if (animation == outerScaleAnimator) {
            outerScale = (float) animation.getAnimatedValue();
        } else if (animation == innerScaleAnimator) {
            innerScale = (float) animation.getAnimatedValue();
        }

        view.postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if(animatorSet.isRunning()){
            animatorSet.cancel();
        }
    }
}
