package com.evririo.lockscreen.utils.throttle;

/**
 * An object that can track how many times a particular action has happened, and gate
 * actions based on that tracking.
 */
public interface Limiter {
    /**
     * Record that an event has happened.
     */
    void record();
    /**
     * Tests if the limit has been reached
     * @return true iff the limit has been reached.
     */
    boolean isLimitReached();

}
