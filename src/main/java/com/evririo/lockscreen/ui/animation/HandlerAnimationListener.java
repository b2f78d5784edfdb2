/*
 * Relays a TimedAnimator's start and end callbacks onto the given looper's thread as messages 0
 * and 1, where they become onAnimationStart and onAnimationEnd; repeats are dropped.
 */
package com.evririo.lockscreen.ui.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class HandlerAnimationListener implements Handler.Callback, TimedAnimator.Listener {

	private Handler mHandler;

	public HandlerAnimationListener(Looper looper) {
		if (looper == null) {
			throw new RuntimeException(
					"Can't create handler inside thread that has not called Looper.prepare()");
		}
		mHandler = new Handler(looper, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			onAnimationStart();
			break;
		case 1:
			onAnimationEnd();
			break;
		default:
			// Other codes return false, so the Handler's own handling can take them.
			return false;
		}
		return true;
	}

	@Override
	public void onStart(TimedAnimator sender) {
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onRepeat(TimedAnimator sender) {
		// do nothing
	}

	@Override
	public void onEnd(TimedAnimator sender) {
		mHandler.sendEmptyMessage(1);
	}

	public abstract void onAnimationEnd();

	public abstract void onAnimationStart();

}
