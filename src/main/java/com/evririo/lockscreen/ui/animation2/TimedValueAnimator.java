/*
 * Runs a time-based interpolation between two floats on the uptime clock. start records the time
 * and fires onStart. Each getValue call computes the current value, and once the duration has
 * passed it stops the animator, which fires onEnd.
 */
package com.evririo.lockscreen.ui.animation2;

import android.os.SystemClock;
import android.view.animation.Interpolator;

public class TimedValueAnimator {

    private long startTime;
    private float startValue;
    private float endValue;
    private long mDuration;
    private boolean mStarted = false;
    private Interpolator mInterpolator;
    private AnimationListener listener;


    public TimedValueAnimator(long duration) {
        this.mDuration = duration;
    }

    public void setRange(float startValue, float endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public void setRangeAndDuration(float startValue, float endValue, long duration) {
        this.mDuration = duration;
        setRange(startValue, endValue);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.mInterpolator = interpolator;
    }

    /**
     * Calling start while already running does not restart the clock or notify again.
     */
    public void start() {
        if (!mStarted) {
            mStarted = true;
            startTime = SystemClock.uptimeMillis();
            notifyStart();
        }
    }

    /**
     * Only a started animator notifies, so onEnd fires at most once per start.
     */
    public void stop() {
        if (mStarted) {
            mStarted = false;
            notifyStop();
        }
    }

    public float getValue() {
        // check progress
        long n = SystemClock.uptimeMillis() - startTime;
        float result;
        // Once the elapsed time reaches the duration, endValue is returned. A duration of 0 always
        // takes this branch, so it never divides by zero.
        if (n >= mDuration) {
            stop();
            result = mStarted ? getValue() : endValue;
        } else {
            // With duration 750, 300 ms elapsed and a range of 0–100 with no interpolator: 300/750
            // = 0.4, which gives 40.
            float progress = (float) n / mDuration; // 0-1
            if (mInterpolator != null) {
                progress = mInterpolator.getInterpolation(progress);
            }
            result = startValue + progress * (endValue - startValue);
        }
        return result;
    }

    private void notifyStop() {

        if (listener != null) {
            listener.onEnd(this);
        }
    }

    private void notifyStart() {

        if (listener != null) {
            listener.onStart(this);
        }

    }

    /**
     * for internal usage by {@link com.evririo.lockscreen.ui.child.ProgressAnimator}
     *
     * @param l
     */
    public void setListener(AnimationListener l) {
        this.listener = l;
    }

    /**
     * Returns whether the animator is started.
     * It stops automatically once the duration has elapsed.
     *
     * @return boolean
     */
    public boolean isRunning() {
        return mStarted;
    }

    public interface AnimationListener {
        void onStart(TimedValueAnimator timedValueAnimator);

        void onEnd(TimedValueAnimator timedValueAnimator);
    }
}
