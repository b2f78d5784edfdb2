package com.evririo.lockscreen.utils.throttle;

import android.support.annotation.Nullable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Limit the number of events within a time window.
 */
public abstract class WindowedLimit implements Limiter {
    private final int maxCount;
    private final long windowMillis;

    /**
     * Construct the limit to allow limit action across a time window
     * @param maxCount    maximum number of times the action can occur
     * @param duration   duration before the limit expires
     * @param timeUnit  time unit of the duration
     */
    public WindowedLimit(final int maxCount, final long duration, final TimeUnit timeUnit) {
        this.maxCount = maxCount;
        // TimeUnit.toMillis saturates at Long.MAX_VALUE for huge durations, so such a window never
        // expires.
        this.windowMillis = timeUnit.toMillis(duration);
    }

    /**
     * Record an event, and also check if the previous event is outside the window, in which case
     * the record is expired.
     */
    public void record() {
        expireIfStale();
        setCount(getCount() + 1);
        // Every record moves the stamp forward, so the count resets only after a full window with
        // no records. With a 60 s window and a record every 30 s, the count never resets.
        setRecordTime(new Date(now()));
    }

    /**
     * Check whether the limit has been reached.
     *
     * @return true iff maxCount is positive and at least maxCount records are within the window.
     */
    public boolean isLimitReached() {
        expireIfStale();
        final int limit = getMaxCount();
        // A maxCount of zero or less means no limit. With maxCount 3, the third record inside the
        // window makes this true.
        return limit > 0 && getCount() >= limit;
    }

    private void expireIfStale() {
        final Date recordTime = getRecordTime();
        if(recordTime != null) {
            final long recordedTime = recordTime.getTime();
            final long now = now();
            final long delta = now - recordedTime;
            // A negative delta means the clock moved behind the stored stamp. Treating it as
            // expired keeps the count from sticking until the clock catches up.
            final boolean expired = delta >= windowMillis || delta < 0;
            if(expired) {
                setRecordTime(null);
                setCount(0);
            }
        }
    }

    /**
     * Get the current time in milliseconds.
     *
     * @return now in milliseconds
     */
    protected long now() {
        // Subclasses may override this to supply a different clock.
        return System.currentTimeMillis();
    }

    private int getMaxCount() {
        return maxCount;
    }

    /**
     * Store the time of the latest event.
     * @param date the time of the latest event, or null if no events have occured in the window.
     */
    protected abstract void setRecordTime(@Nullable Date date);

    /**
     * Store the incremented count
     * @param count the incremented number of events
     */
    protected abstract void setCount(int count);

    /**
     * Retreive the count of events in the window.
     * @return the count
     */
    protected abstract int getCount();

    /**
     * Get the time of the latest event; the count expires once it is outside the window.
     * @return the date
     */
    @Nullable
    protected abstract Date getRecordTime();
}
