/*
 * Staggers one progress value into a separate offset for each of several children. Child i starts
 * at progress i/count, and its remaining span is remapped to 0–1 and passed through the
 * interpolator. setCount must run before computeOffsets, which fills and returns the same shared
 * array on each call.
 */
package com.evririo.lockscreen.ui.child;

import android.view.animation.Interpolator;

import com.evririo.lockscreen.ui.OvershootInterpolator2;

/**
 * Take a progress int range 0.0 - 1.0 and
 * stagger the progress value for each child using the given interpolator.
 */
public class StaggeredOffsets {

    private Interpolator mInterpolator;

    private int mCount;
    private float[] mOffsets;
    private float step;
    private AbstractAnimatedChild.ProgressDirection direction = AbstractAnimatedChild.ProgressDirection.LEFT;

    public StaggeredOffsets() {
        mInterpolator = new OvershootInterpolator2();
    }

    public void setCount(int count) {
        mCount = count;
        mOffsets = new float[mCount];
        // A count of 0 gives an empty array, so computeOffsets returns no offsets.
        step = 1.0f/mCount;
    }

    public void setDirection(AbstractAnimatedChild.ProgressDirection dir) {
        this.direction = dir;
    }

    public float[] computeOffsets(float progress) {
        for (int i = 0; i < mOffsets.length; i++) {
            float n = i * step;
            float offset = 0f;
            if (progress > n) {
                // With count 4 and progress 0.5, child 0 gets 0.5 and child 1 gets 0.25/0.75 ≈
                // 0.333. Children 2 and 3 stay at 0 before interpolation.
                offset = mInterpolator.getInterpolation((progress - n)/(1-n));
            }
            mOffsets[i] = offset;
        }

        // LEFT, the default, negates every offset after interpolation.
        if (direction == AbstractAnimatedChild.ProgressDirection.LEFT) {
            for (int i = 0; i < mOffsets.length; i++) {
                mOffsets[i] *= -1;
            }

        }

        return mOffsets;
    }
}
