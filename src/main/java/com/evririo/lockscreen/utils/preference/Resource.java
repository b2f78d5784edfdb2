/*
 * Typed setting contract: a Supplier that can also parse text into a value, store a value and
 * notify one listener of changes.
 */
package com.evririo.lockscreen.utils.preference;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Supplier;

public interface Resource<T> extends Supplier<T> {
    interface Listener<T> {
        void onChanged(@NonNull Resource<T> resource);
    }
    T parse(String value);

    @Override
    @NonNull
    T get();

    void set(@NonNull T t);

    void setListener(@Nullable Listener<T> listener);
}
