/*
 * Maps a single progress value through an interpolator to a signed offset. The default
 * interpolator is an OvershootInterpolator2. The result is negated for LEFT, the default, so that
 * direction yields negative offsets.
 */
package com.evririo.lockscreen.ui.child;

import android.view.animation.Interpolator;

import com.evririo.lockscreen.ui.OvershootInterpolator2;

/**
 * Take a progress in range 0.0 - 1.0 and
 * use the given interpolator (or default one).
 */
public class DirectionalOffset {

    private Interpolator mInterpolator;
    private float mOffset;
    private AbstractAnimatedChild.ProgressDirection direction = AbstractAnimatedChild.ProgressDirection.LEFT;

    public DirectionalOffset() {
        mInterpolator = new OvershootInterpolator2();
    }

    public void setDirection(AbstractAnimatedChild.ProgressDirection dir) {
        this.direction = dir;
    }

    public float computeOffset(float progress) {
        mOffset = mInterpolator.getInterpolation(progress);

        if (direction == AbstractAnimatedChild.ProgressDirection.LEFT) {
            // With direction LEFT, an interpolated 0.8 becomes -0.8.
            mOffset *= -1;
        }

        return mOffset;
    }
}
