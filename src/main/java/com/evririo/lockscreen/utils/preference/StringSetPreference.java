/*
 * Keeps a set of strings under storageKey using the SharedPreferences string-set calls, and parses
 * comma-separated text into a new HashSet; the read, write and parse hooks each pass to a
 * protected helper.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class StringSetPreference extends PersistentResource<Set<String>> {

    StringSetPreference(Context context, int nameKey, Set<String> defaultValue, ResourceRegistry resourceRegistry) {
        super(context, nameKey, defaultValue, resourceRegistry);
    }

    @Override
    protected Set<String> readValue() {
        return getStoredStringSet();
    }

    @Override
    protected void writeValue(@NonNull SharedPreferences.Editor editor, Set<String> value) {
        putStringSet(editor, value);
    }

    @Override
    public Set<String> parse(String stringValue) {
        return parseStringSet(stringValue);
    }

    protected Set<String> getStoredStringSet() {
        // Returns defaultValue, which the factory lets be null, when no set is stored.
        return preferences.getStringSet(storageKey, defaultValue);
    }

    protected void putStringSet(@NonNull SharedPreferences.Editor editor, Set<String> value) {
        editor.putStringSet(storageKey, value);
    }

    public Set<String> parseStringSet(String stringValue) {
        HashSet<String> set;
        // Null or empty text yields an empty set rather than null.
        if (!TextUtils.isEmpty(stringValue)) {
            // Items are not trimmed and duplicates collapse, so "a, b,a" gives {"a", " b"}.
            String[] strings = stringValue.split(",");
            set = new HashSet<>(Arrays.asList(strings));
        } else {
            set = new HashSet<>();
        }
        return set;
    }
}
