/*
 * Interpolates an integer linearly between two bounds over a configured interval, driven by
 * timestamps the caller passes in. configure sets the bounds and interval, start sets the
 * direction and start time, and getValue computes the value and clears running once the interval
 * has passed.
 */
package com.evririo.lockscreen.ui.animation;

public class OpacityAnimator {

	public static interface Listener {
		void onAnimationEnd();
	}

	private boolean running = false;

	private long mStartTime;
	private long mInterval;
	private boolean reverse = false;

	private int fromValue;
	private int toValue;

	private Listener listener;

	public synchronized boolean isRunning(){

		return running;
	}

	public synchronized void configure(long interval, int fromvalue, int tovalue){

		mInterval = interval;
		fromValue = fromvalue;
		toValue = tovalue;
	}

	/**
	 * When already running, the start time is shifted so the new direction resumes from the
	 * current value. Started at 1000 over 1000 ms from 0 to 255, the value is 127 at 1500;
	 * reversing gives start 998, so reverse yields 126 at 1500.
	 */
	public synchronized void start(long time, boolean rev){

		if (running) {
			int value = getValue(time);
			int range = rev ? toValue - fromValue : fromValue - toValue;

			double t = rev ? (double) (toValue - value) / range : (double) (fromValue - value) / range;
			time = (long) (time - mInterval * t);
		}

		reverse = rev;
		mStartTime = time;
		running = true;
	}

	public synchronized int getValue(long ts){

		// Before start or configure, with a zero start time or interval, it returns 255.
		return (mStartTime != 0l) && (mInterval != 0l) ? !reverse ? interpolateForward(ts) : interpolateReverse(ts) : 255;
	}

	private int interpolateForward(long time) {
		int value;
		if (!running)
			value = toValue;
		else {
			double t = (double) (time - mStartTime) / mInterval;
			if (t <= 0) {
				value = fromValue;
			} else if (t >= 1) {
				running = false;
				if (listener != null)
					listener.onAnimationEnd();
				value = toValue;
			} else {
				value = (int) (fromValue + t * (toValue - fromValue));
			}
		}
		return value;
	}

	private int interpolateReverse(long time) {
		int value;

		// When not running, each direction rests at its end: forward at toValue, reverse at
		// fromValue.
		if (!running)
			value = fromValue;
		else {
			double t = (double) (time - mStartTime) / mInterval;
			if (t <= 0) {
				value = toValue;
			} else if (t >= 1) {
				running = false;
				value = fromValue;
			} else {
				value = (int) (toValue - t * (toValue - fromValue));
			}
		}
		return value;
	}

}
