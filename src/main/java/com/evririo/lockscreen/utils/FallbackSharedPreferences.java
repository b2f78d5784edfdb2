package com.evririo.lockscreen.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Preferences that read a key from the primary store and, when it holds no value for the key,
 * from the fallback store. Writes always go to the primary store.
 */
public class FallbackSharedPreferences implements SharedPreferences {

    private final SharedPreferences primary;
    private final SharedPreferences fallback;

    public FallbackSharedPreferences(@NonNull final SharedPreferences primary, @NonNull final SharedPreferences fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    /**
     * @return the store that holds the key: the primary when both do, the fallback when only it
     * does, else the primary
     */
    private SharedPreferences storeOf(final String key) {
        return !primary.contains(key) && fallback.contains(key) ? fallback : primary;
    }

    @Override
    public Map<String, ?> getAll() {
        final Map<String, Object> all = new HashMap<>(fallback.getAll());
        all.putAll(primary.getAll());
        return all;
    }

    @Nullable
    @Override
    public String getString(final String key, @Nullable final String defValue) {
        return storeOf(key).getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(final String key, @Nullable final Set<String> defValues) {
        return storeOf(key).getStringSet(key, defValues);
    }

    @Override
    public int getInt(final String key, final int defValue) {
        return storeOf(key).getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, final long defValue) {
        return storeOf(key).getLong(key, defValue);
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        return storeOf(key).getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        return storeOf(key).getBoolean(key, defValue);
    }

    @Override
    public boolean contains(final String key) {
        return primary.contains(key) || fallback.contains(key);
    }

    @Override
    public Editor edit() {
        return primary.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        primary.registerOnSharedPreferenceChangeListener(listener);
        fallback.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        primary.unregisterOnSharedPreferenceChangeListener(listener);
        fallback.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
