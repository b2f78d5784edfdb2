/*
 * Provides the same adapter as InterstitialCycleState but over a PersistentState, forwarding the
 * inherited limit's count and window start time to that object. Unlike InterstitialCycleState, it
 * takes the state first and rejects a null state at construction.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class PersistentCycleState extends com.evririo.lockscreen.utils.throttle.WindowedLimit {

    private final PersistentState state;

    public PersistentCycleState(@NonNull final PersistentState state,
                                final int count,
                                final long duration,
                                final TimeUnit unit) {
        super(count, duration, unit);
        // checkNotNull throws NullPointerException at construction, so a null state cannot surface
        // later from one of the overridden accessors.
        this.state = Preconditions.checkNotNull(state);
    }

    @Override
    protected void setCount(int count) { state.setDisplayCount(count); }

    @Override
    protected int getCount() { return state.getDisplayCount(); }

    @Override
    protected void setRecordTime(@Nullable Date date) { state.setFirstRetrievalInCycle(date); }

    @Override
    @Nullable
    protected Date getRecordTime() { return state.getFirstRetrievalInCycle(); }
}
