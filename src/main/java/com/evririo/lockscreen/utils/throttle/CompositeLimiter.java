/*
 * Combines limiters: each record goes to every wrapped limiter, and the limit counts as reached
 * when any one of them reports it.
 */
package com.evririo.lockscreen.utils.throttle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompositeLimiter implements Limiter {
    private final List<Limiter> limiters;

    /**
     * Create a limiter that combines multiple other limiters.
     * @param limiters
     */
    public CompositeLimiter(Limiter... limiters) {
        this.limiters = new ArrayList<Limiter>(Arrays.asList(limiters));
    }

    @Override
    public void record() {
        for (final Limiter limiter : limiters) {
            limiter.record();
        }
    }

    @Override
    public boolean isLimitReached() {
        boolean limitReached = false;
        for (final Limiter limiter : limiters) {
            // Uses |= rather than returning early, so every limiter is asked; with no limiters the
            // result is false.
            limitReached |= limiter.isLimitReached();
        }
        return limitReached;
    }
}
