/*
 * Keeps a millisecond timestamp in shared preferences under one key. initIfAbsent records the
 * current time once, get reads it (0 if never set), and reset removes it so the next initIfAbsent
 * starts over.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.common.base.Supplier;

public class TimestampResource implements Supplier<Long> {
    private final SharedPreferences preferences;
    private final String storageKey;

    @Override
    @NonNull
    public Long get() {
        return getTimestamp();
    }

    public TimestampResource(SharedPreferences preferences, String storageKey) {
        this.preferences = preferences;
        this.storageKey = storageKey;
    }

    @NonNull
    public Long getTimestamp() {
        // 0 stands for no stored timestamp.
        return preferences.getLong(storageKey, 0);
    }

    /**
     * An existing value is kept, so repeated calls preserve the first time recorded.
     */
    public void initIfAbsent() {
        if (!preferences.contains(storageKey)) {
            long timestamp = now();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(storageKey, timestamp);
            editor.apply();
        }
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void reset() {
        preferences.edit().remove(storageKey).apply();
    }
}
