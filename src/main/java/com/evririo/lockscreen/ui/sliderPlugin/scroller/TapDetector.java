package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.common.base.Preconditions;

/**
 * Detects a tap: an up within 10 px on both axes and under 1000 ms after the down fires the
 * listener once. onTouch always returns false, so callers never see an event as consumed and other
 * handlers still get it.
 */
public class TapDetector {

    private final ClickListener clickListener;

    private final long clickTimeout = 1000;
    private final long clickSlop = 10;

    private float downX;
    private float downY;
    private long mStartTime;
    private boolean clickFired = false;

    public TapDetector(ClickListener listener) {
        // Guava's checkNotNull rejects a null listener here rather than at the first tap.
        clickListener = Preconditions.checkNotNull(listener);
    }

    public boolean onTouch(MotionEvent event) {
        boolean rc = false;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            mStartTime = SystemClock.uptimeMillis();
            // Each down re-arms the detector, so only one click is fired per down.
            clickFired = false;
            break;
        case MotionEvent.ACTION_UP:
            boolean withinCriteria = Math.abs(event.getX() - downX) < clickSlop;
            withinCriteria = withinCriteria && Math.abs(event.getY() - downY) < clickSlop;
            // Uses uptime, which does not count deep sleep, to time the press.
            withinCriteria = withinCriteria && SystemClock.uptimeMillis() - mStartTime < clickTimeout;
            
            if (withinCriteria && !clickFired) {
                clickFired = true;
                clickListener.onClick();
            }
            break;
        default:
            break;
        }

        return rc;
    }

    public interface ClickListener {
        void onClick();
    }

}
