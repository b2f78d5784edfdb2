/*
 * Accumulates two non-negative running totals in atomic counters and tracks whether any positive
 * amount has ever been added.
 */
package com.evririo.lockscreen.dataaccess;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public class TrafficCounter {

    private final AtomicInteger firstCounter = new AtomicInteger();
    private final AtomicInteger secondCounter = new AtomicInteger();

    private volatile boolean dirty = false;

    /**
     * @throws IllegalArgumentException if any of args are negative
     */
    public void add(int firstDelta, int secondDelta) throws IllegalArgumentException {
        Preconditions.checkArgument(firstDelta>=0);
        Preconditions.checkArgument(secondDelta>=0);
        firstCounter.addAndGet(firstDelta);
        secondCounter.addAndGet(secondDelta);
        // Only a positive delta marks a change: add(0, 0) leaves the flag false, add(3, 0) sets
        // it, and nothing in this class clears it again.
        dirty |= firstDelta > 0 || secondDelta > 0;
    }

    public boolean hasChanges() {
        return dirty;
    }

    public int getFirstTotal() {
        return firstCounter.get();
    }

    public int getSecondTotal() {
        return secondCounter.get();
    }
}
