package com.evririo.lockscreen.utils.throttle;

/**
 * Interface for revealing and controling if an item is already known to the listener.
 * @param <T> the type of item held in the set.
 */
public interface Deduplicator<T> {
    /**
     * Remove from the set.
     * @param item   the item to remove.
     */
    void remove(T item);

    /**
     * Add to the set.
     * @param item   the item to add.
     */
    void add(T item);

    /**
     * Check to see if the item is known.
     * @param item      the item to check
     * @return true iff the item is not already known.
     */
    boolean isNew(T item);
}
