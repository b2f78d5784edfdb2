/*
 * isReady returns true only when more than 1200 ms have passed since it last returned true.
 */
package com.evririo.lockscreen.utils.throttle;

/**
 * Reports readiness at most once every 1200 milliseconds.
 */

public class Throttler {
    private long last;
    private long now;
    private long elapsed;

    public synchronized boolean isReady() {
        now = System.currentTimeMillis();
        elapsed = now - this.last;

        boolean ready = false;
        // last starts at 0, so the first call passes.
        if (this.elapsed > 1200) {
            this.last = now;
            ready = true;
        }
        return ready;
    }
}
