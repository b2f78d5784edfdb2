/*
 * Backs the windowed limit inherited from WindowedLimit with an InterstitialDisplayCap, so its
 * event count and window start time are whatever that cap holds and writes to its preferences.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.throttle.WindowedLimit;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The superclass decides when to read or reset the count and start time; these overrides only
 * route that state to the cap, so two instances sharing one cap share one window.
 */
public class InterstitialCycleState extends WindowedLimit {

    private final InterstitialDisplayCap state;

    public InterstitialCycleState(final int maxEvents,
                                  final long duration,
                                  final TimeUnit  unit,
                                  final InterstitialDisplayCap state) {
        super(maxEvents, duration, unit);
        this.state = state;
    }

    @Override
    protected void setCount(int count) {
        state.setDisplayCount(count);
    }

    @Override
    protected int getCount() {
        return state.getDisplayCount();
    }

    @Override
    protected void setRecordTime(@Nullable Date date) {
        state.setFirstRetrievalInCycle(date);
    }

    @Nullable
    @Override
    protected Date getRecordTime() {
        return state.getFirstRetrievalInCycle();
    }

}
