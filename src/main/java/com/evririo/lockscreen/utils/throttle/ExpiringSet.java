package com.evririo.lockscreen.utils.throttle;

import com.evririo.lockscreen.ExecutorsController;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A Deduplicator for entries with limited lifespans
 */
public class ExpiringSet<T> implements Deduplicator<T> {
    private final Set<T> entries = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
    private final ScheduledExecutorService executor = ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR;
    private final long expirySeconds;

    /**
     * Constructor
     *
     * @param expirySeconds seconds to keep an entry before expiring, to free memory
     */
    public ExpiringSet(final long expirySeconds) {
        this.expirySeconds = expirySeconds;
    }

    /**
     * Each add schedules its own removal. Re-adding an item already present does not extend its
     * life, because the earlier timer still removes it.
     */
    @Override
    public void add(final T item) {
        entries.add(item);

        executor.schedule(new Runnable(){
            @Override
            public void run() {
                entries.remove(item);
            }
        }, expirySeconds, TimeUnit.SECONDS);
    }

    /**
     * Intentionally empty, so an item stays known, and isNew stays false, for up to expirySeconds
     * after being processed.
     */
    @Override
    public void remove(final T item) {
        // Expiring queue will eventually remove entry
    }

    @Override
    public boolean isNew(final T item) {
        return !entries.contains(item);
    }
}
