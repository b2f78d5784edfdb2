package com.evririo.lockscreen.plugins.dynamic;

/**
 * Marks a starter that the server added (its data is kept in the {@link DynamicDataStore}).
 */
public interface DynamicStarter {
}
