/*
 * Long flavour of PersistentResource: stores a long under a key resolved from a string resource
 * and reads it back, falling back to the default.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

class LongPersistentResource extends PersistentResource<Long> {

    LongPersistentResource(@NonNull Context context, @StringRes int persistentName, long defaultValue, ResourceRegistry registry) {
        super(context, persistentName, defaultValue, registry);
    }

    @Override
    protected Long readValue() {
        return preferences.getLong(storageKey, defaultValue);
    }

    @Override
    protected void writeValue(@NonNull SharedPreferences.Editor editor, Long t) {
        editor.putLong(storageKey, t);
    }

    @Override
    public Long parse(String value) {
        // Parses decimal text, so "1500" gives 1500, and bad text throws NumberFormatException.
        return Long.valueOf(value);
    }
}
