/*
 * Drives a 750 ms linear progress from 0.001 to 1 through a TimedValueAnimator. It caches the
 * latest value and forwards the timer's start and end events to an optional listener.
 */
package com.evririo.lockscreen.ui.child;

import android.view.animation.LinearInterpolator;

import com.evririo.lockscreen.ui.animation2.TimedValueAnimator;

public class ProgressAnimator implements TimedValueAnimator.AnimationListener {

    private float mProgress;
    private TimedValueAnimator.AnimationListener listener;
    private TimedValueAnimator timer = new TimedValueAnimator(750);
    private boolean listenerNotified = false;

    public ProgressAnimator() {
        timer.setInterpolator(new LinearInterpolator());
        // The range starts at 0.001 rather than 0, matching the lower bound that isRunning tests
        // against.
        timer.setRange(0.001f, 1f);
        timer.setListener(this);
    }

    public void setListener(TimedValueAnimator.AnimationListener listener) {
        this.listener = listener;
    }

    public void syncProgress(float progress) {
        // the progress is only refreshed while the timer is not running
        if (!timer.isRunning()) {
            updateProgress();
        }
    }

    public void startTimer() {
        // start the animation
        timer.start();
    }

    public boolean isRunning() {
        // Also reports running while a cached progress sits strictly between 0.001 and 1, even
        // after the timer has stopped.
        return timer.isRunning() || (mProgress > 0.001f && mProgress < 1f);
    }

    public float updateProgress() {
        // take the timer's value only while it is running
        if (timer.isRunning()) {
            // At 375 ms the value is 0.001 + 0.5 * 0.999 = 0.5005.
            mProgress = timer.getValue();
        }

        return mProgress;
    }

    @Override
    public void onStart(TimedValueAnimator animator) {
        listenerNotified = true;
        if (listener != null) {
            listener.onStart(animator);
        }
    }

    @Override
    public void onEnd(TimedValueAnimator animator) {
        // onEnd is forwarded only after a matching onStart.
        if (listener != null && listenerNotified) {
            listener.onEnd(animator);
        }
        listenerNotified = false;
        // The cached progress returns to 0, so isRunning becomes false once the timer stops.
        mProgress = 0;
    }
}
