package com.evririo.lockscreen.utils.transport;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Immutable name/value pair sent as a transport (request) parameter. The value may be null.
 */
public class KeyValueEntry implements NameValuePair {
    private final String name;
    private final String value;

    public KeyValueEntry(@NonNull final String name, @Nullable final String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
