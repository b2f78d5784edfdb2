/*
 * Integer flavour of PersistentResource: reads and writes an int under the storage key, and parses
 * text with Integer.valueOf.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

class IntegerPersistentResource extends PersistentResource<Integer> {

    /**
     * Takes the key and preferences directly. The next constructor instead resolves the key from a
     * string resource and lets the base class build the preferences.
     */
    IntegerPersistentResource(@NonNull String storageKey,
                              int defaultValue, @NonNull SharedPreferences preferences, ResourceRegistry registry) {
        super(storageKey, defaultValue, preferences, registry);
    }

    IntegerPersistentResource(@NonNull Context context, @StringRes int persistentName, @Nullable Integer defaultValue, ResourceRegistry registry) {
        super(context, persistentName, defaultValue, registry);
    }

    @Override
    protected Integer readValue() {
        return preferences.getInt(storageKey, defaultValue);
    }

    @Override
    protected void writeValue(@NonNull SharedPreferences.Editor editor, Integer t) {
        editor.putInt(storageKey, t);
    }

    @Override
    public Integer parse(String value) {
        // Text like "42" gives 42, while non-numeric or out-of-range text throws
        // NumberFormatException.
        return Integer.valueOf(value);
    }
}
