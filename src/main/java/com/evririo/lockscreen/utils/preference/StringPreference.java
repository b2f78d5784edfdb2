/*
 * Keeps a string value in the preferences inherited from PersistentResource under its storageKey;
 * the read, write and parse hooks each pass straight to a protected helper.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

class StringPreference extends PersistentResource<String> {

    StringPreference(Context context, int nameKey, String defaultValue, ResourceRegistry resourceRegistry) {
        super(context, nameKey, defaultValue, resourceRegistry);
    }

    @Override
    protected String readValue() {
        return getStoredString();
    }

    @Override
    protected void writeValue(@NonNull SharedPreferences.Editor editor, String value) {
        putString(editor, value);
    }

    @Override
    public String parse(String stringValue) {
        return parseString(stringValue);
    }

    protected String getStoredString() {
        // Falls back to defaultValue when nothing is stored under storageKey.
        return preferences.getString(storageKey, defaultValue);
    }

    protected void putString(@NonNull SharedPreferences.Editor editor, String value) {
        editor.putString(storageKey, value);
    }

    public String parseString(String stringValue) {
        // Parsing is the identity: the text is returned as given, null included.
        return stringValue;
    }
}
