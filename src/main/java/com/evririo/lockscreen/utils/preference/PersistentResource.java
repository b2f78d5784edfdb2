/*
 * Base for typed settings kept in SharedPreferences under one key; subclasses supply only the
 * typed read and write. get first lets the registry decide whether a missing value should be
 * written from the default, then reads. set writes through an editor and applies. One optional
 * listener is notified through a preference change listener that filters on the key, and each
 * instance registers itself with its registry when built.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.evririo.lockscreen.utils.FallbackSharedPreferences;
import com.evririo.lockscreen.utils.Logger;

import java.util.concurrent.TimeUnit;

abstract class PersistentResource<T> implements Resource<T> {
    private static final String TAG = PersistentResource.class.getSimpleName();

    protected final SharedPreferences preferences;
    protected final T defaultValue;
    final String storageKey;

    private final ResourceRegistry registry;

    private Listener<T> listener;
    /**
     * Fires for every key in the preferences, so it checks the key. The listener field is copied
     * once so the check and the call see the same object, and the call's duration is logged in
     * milliseconds.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Listener<T> listener = PersistentResource.this.listener;
            if (listener != null && (storageKey.equals(key))) {
                long startTimeNano = System.nanoTime();
                listener.onChanged(PersistentResource.this);
                Logger.d(TAG, "onSharedPreferenceChanged: execTime=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNano));
            }
        }
    };

    PersistentResource(@NonNull String storageKey, @Nullable T defaultValue, @NonNull SharedPreferences preferences, @NonNull ResourceRegistry registry) {
        this.registry = registry;
        this.defaultValue = defaultValue;
        this.storageKey = storageKey;
        this.preferences = preferences;
        registry.register(this);
    }
    PersistentResource(@NonNull Context context, @StringRes int resourceValue, @Nullable T resourceValue1, @NonNull ResourceRegistry registry) {
        // Resolves the key from a string resource and reads through a FallbackSharedPreferences
        // built from the default and configuration preferences.
        this(context.getString(resourceValue), resourceValue1, new FallbackSharedPreferences(PreferenceFactory.getDefaultSharedPreferences(context), PreferenceFactory.getConfigurationPreferences(context)), registry);
    }

    @Override
    @NonNull
    public T get() {
        // For a key the registry marks for initialization that has nothing stored, this writes the
        // default before reading.
        setIfAbsent2(defaultValue);
        return readValue();
    }

    @Override
    public void set(@NonNull T t) {
        Logger.logFormat(TAG, "set: storageKey=%s value=%s", storageKey, t);
        SharedPreferences.Editor editor = preferences.edit();
        writeValue(editor, t);
        editor.apply();
    }

    @Override
    public void setListener(@Nullable Listener<T> listener) {
        // Only one listener is held: a new one replaces the old, and null unregisters the change
        // listener.
        this.listener = listener;
        if (listener != null) {
            preferences.registerOnSharedPreferenceChangeListener(changeListener);
        } else {
            preferences.unregisterOnSharedPreferenceChangeListener(changeListener);
        }
    }

    private void setIfAbsent2(T defaultValue) {
        if (registry.shouldInitialize(storageKey)) {
            if (!hasStoredValue()) {
                Logger.d(TAG, "setIfAbsent(" + storageKey + ") - set: " + defaultValue);
                set(defaultValue);
            }
        }
    }

    private boolean hasStoredValue() {
        return preferences.contains(storageKey);
    }

    protected abstract T readValue();

    protected abstract void writeValue(@NonNull SharedPreferences.Editor editor, T t);

    @Override
    public String toString() {
        // Calls get(), so printing the resource can also store the default.
        return "[storageKey=" + storageKey + ", defaultValue=" + defaultValue + ", get()=" + get() + "]";
    }
}
