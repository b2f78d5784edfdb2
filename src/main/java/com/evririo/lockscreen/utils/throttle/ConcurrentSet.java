/*
 * Deduplicator over a concurrent hash set: an item stays known from add until remove, with no
 * expiry, matched by equals and hashCode.
 */
package com.evririo.lockscreen.utils.throttle;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentSet<T> implements Deduplicator<T> {
    /** Underlying thread-safe set to delegate to. */
    private final Set<T> items = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());

    @Override
    public void remove(T item) {
        items.remove(item);
    }

    @Override
    public void add(T item) {
        // A null item throws, as the backing map rejects null keys.
        items.add(item);
    }

    @Override
    public boolean isNew(T item) {
        return !items.contains(item);
    }
}
