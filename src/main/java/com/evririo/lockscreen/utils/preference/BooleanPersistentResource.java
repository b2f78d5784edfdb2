/*
 * Stores a boolean setting under its key in the shared preferences chosen by PersistentResource,
 * supplying the typed read and write that the base class calls.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

class BooleanPersistentResource extends PersistentResource<Boolean> {

    BooleanPersistentResource(Context context, @StringRes int storageKeyId, boolean defaultValue, @NonNull ResourceRegistry registry) {
        super(context, storageKeyId, defaultValue, registry);
    }
    @Override
    protected Boolean readValue() {
        return preferences.getBoolean(storageKey, defaultValue);
    }

    @Override
    protected void writeValue(@NonNull SharedPreferences.Editor editor, Boolean t) {
        editor.putBoolean(storageKey, t);
    }

    @Override
    public Boolean parse(String value) {
        // Any text other than "true" in any case, including null, parses to false.
        return Boolean.valueOf(value);
    }
}
