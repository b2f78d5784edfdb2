/*
 * Maps elapsed uptime to an integer between a start and end value through an optional
 * interpolator, optionally looping. startAt records the start time and marks the animator running.
 * getValue computes the value on demand and itself drives the repeat and end notifications, so
 * listener callbacks run on whichever thread calls getValue, start or stop.
 */
package com.evririo.lockscreen.ui.animation;

import android.os.SystemClock;
import android.view.animation.Interpolator;

/**
 * Allows to set the start time explicitly.
 */
public class TimedAnimator {

	private static final String TAG = TimedAnimator.class.getSimpleName();
	public static interface Listener {
		void onStart(TimedAnimator sender);
		void onRepeat(TimedAnimator sender);
		void onEnd(TimedAnimator sender);
	}
	private int startValue;
	private int endValue;
	private boolean mStarted = false;
	private long mDuration;
	private long startTime;
	private Interpolator mInterpolator;
	private Listener listener;
	private boolean repeating;
	public TimedAnimator(long duration, Interpolator interpolator) {
		mDuration = duration;
		mInterpolator = interpolator;
	}
	public TimedAnimator setRange(int start, int end) {
		startValue = start;
		endValue = end;
		return this;
	}
	public void startAt(long ts) {
		// Ignored while running, so the first start time stands until stop; a future ts holds the
		// value at startValue until that time.
		if (!mStarted) {
			startTime = ts;
			notifyStart();
		}
	}
	public void start() {
		startAt(SystemClock.uptimeMillis());
	}
	/**
	 * Fires onEnd even if the animator was never started.
	 */
	public void stop() {
		mStarted = false;
		notifyEnd();
	}
	public int getValue() {
		int rv;
		long t = SystemClock.uptimeMillis();
		if (t < startTime) {
			rv = startValue;
		} else {
			long interval = t - startTime;
			if (interval < mDuration) {
				// do nothing
			} else {
				if (repeating) {
					// Rebases the start into the current cycle: with duration 1000, started at 0
					// and read at 2500, the start becomes 1000 and the interval 500, so k is 0.5.
					startTime = t - (interval - mDuration);
					interval = (t - startTime) % mDuration;
					notifyRepeat();
				} else {
					// Once past the end, every call pins the value to endValue; only the first
					// call while running calls stop, which fires onEnd.
					if (mStarted) {
						stop();
					}
					interval = mDuration;
				}
			}
			float k = ((float) interval / (float) mDuration);
			if (mInterpolator != null) {
				k = mInterpolator.getInterpolation(k);
			}
			// The scaled difference is truncated toward zero before it is added.
			rv = startValue + (int) (k * (endValue - startValue));
		} 
		return rv;
	}
	private void notifyEnd() {
		if (listener != null) {
			listener.onEnd(this);
		}		
	}
	private void notifyStart() {
		mStarted = true;
		if (listener != null) {
			listener.onStart(this);
		}
	}
	private void notifyRepeat() {
		if (listener != null) {
			listener.onRepeat(this);
		}		
	}
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	public boolean isRunning() {
		return mStarted;
	}
	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}
}
