/*
 * Time-based progress for polling callers: start() stamps uptimeMillis, and each getProgress()
 * call divides elapsed time by the duration and passes the result through a linear interpolator.
 * When elapsed time reaches the duration, finish() notifies the listener once and clears the start
 * time. stop() only clears the start time, so progress reads -1 without a notification.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class FloatAnimator {
    private Interpolator mInterpolator = new LinearInterpolator();
    private long mStartTime;
    private FinishListener listener;
    private long duration = 1000;
    private boolean running =false;

    public FloatAnimator setDuration(long duration){
        this.duration = duration;
        return this;
    }

    public void setListener(FinishListener listener){
        this.listener = listener;
    }

    public void stop(){
        mStartTime = -1;
    }

    public void finish(){
        if (running) {
            running = false;
            if (listener != null) {
                listener.onFinish();
            }
        }
        if (mStartTime >= 0) mStartTime = -1;

    }

     public synchronized void start(){
         running = true;
         mStartTime = SystemClock.uptimeMillis();
     }

    public synchronized boolean isRunning(){
        return running;
    }

    /**
     * With the default 1000 ms, 250 ms elapsed gives 0.25; a negative or full ratio ends the run
     * and yields the interpolated 1.
     */
    public synchronized float getProgress(){
        if (mStartTime<0.0f){
            return -1.0f;
        } else {
            float progress = (SystemClock.uptimeMillis() - mStartTime) * 1f / duration;
            if (progress >= 1.0f || progress < 0.0f) {
                finish();
                progress = 1f;

            }
            return mInterpolator.getInterpolation(progress);

        }
    }

    public interface FinishListener{
        void onFinish();
    }
}
