/*
 * Turns a shared progress into a staggered 0–1 offset for each item in a sequence. Each item gets
 * a window of length 1/overshoot, shifted by its place in the sequence, and an optional
 * interpolator shapes the result.
 */
package com.evririo.lockscreen.ui.animation2;

import android.view.animation.Interpolator;

/**
 * <p>Normal offset in range 0.0 - 1.0</p>
 */
public class PageOffset {

    private Interpolator mInterpolator;

    private boolean forward = true;
    private float overshoot = 1.4f;

    private float gett(float progress, float offset) {
        // With overshoot 1.4 and o=0.5, p is 0 until progress ≈0.36 and reaches 1 at ≈1.07,
        // clamped to 1. With overshoot 1 every item moves together.
        float p = progress * overshoot - offset * (overshoot - 1); // 0-1
        if (p < 0) {
            p = 0;
        } else if (p > 1) {
            p = 1;
        }

        return p;
    }

    public PageOffset(Interpolator interpolator, boolean forward) {
        this.mInterpolator = interpolator;
        this.forward = forward;
    }

    public PageOffset(Interpolator interpolator, boolean forward, float overshoot) {
        this.mInterpolator = interpolator;
        this.forward = forward;
        this.overshoot = overshoot;
    }

    public float getOffset(int position, int count, float progress) {
        // With count 3, the positions 0, 1 and 2 give o values 0, 0.5 and 1. A count of 0 or 1
        // gives 0.
        float o = count <= 1 ? 0 : (position / (count - 1.0f));
        if (!forward) {
            o = 1 - o;
        }
        float t = gett(progress, o);

        return mInterpolator != null ? mInterpolator.getInterpolation(t) : t;
    }

}
