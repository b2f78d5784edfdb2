package com.evririo.lockscreen.notifications.stats;

import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

/**
 * A simple counter with labels
 */
public class EventCounter {
    private static final Gson GSON = new Gson();

    /**
     * TreeMap keeps the names sorted, so toJson lists keys in a stable order. A null name throws
     * NullPointerException.
     */
    final private Map<String, Integer> counts = new TreeMap<>();

    /**
     * Increment a given named count by 1 (including from zero if it does not yet exist)
     */
    public void increment(String name) {
        // A missing name is seeded with 0, so the first call stores 1.
        Integer value = counts.get(name);
        while (value == null) {
            counts.put(name, 0);
            value = counts.get(name);
        }
        counts.put(name, value + 1);
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Convert this event counter to a JSON string
     * @return JSON object representation of counts map
     */
    public String toJson() {
        return GSON.toJson(counts);
    }

    /**
     * @return Sum of all recorded counts
     */
    public int getTotal() {
        // The sum is an int and wraps around if the combined counts exceed Integer.MAX_VALUE.
        int total = 0;
        for (Integer count : counts.values()) {
            total += count;
        }
        return total;
    }
}
