/*
 * Tracks resources and says whether a key should receive its default.
 */
package com.evririo.lockscreen.utils.preference;

public interface ResourceRegistry {
    void register(Resource<?> resource);

    boolean shouldInitialize(String storageKey);
}
