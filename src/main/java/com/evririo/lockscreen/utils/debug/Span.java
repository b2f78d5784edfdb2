package com.evririo.lockscreen.utils.debug;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 *
 * Represents a polymorphic active span of execution.
 */
public abstract class Span {

    /**
     * Shared no-op span: the duration is always 0 and done() does nothing.
     */
    static final Span NULL_SPAN = new Span() {
        @Override
        public long getDuration() {return 0;}
        @Override
        public void done() {}
        @Override
        public String toString() {
            return "NULL";
        }
    };

    @NonNull
    public static Span getNullSpan() {
        return NULL_SPAN;
    }

    /**
     * Both arguments are ignored; every call returns the same shared no-op span.
     */
    @NonNull
    public static Span forName(@NonNull String prefix, @Nullable String name) {
        return NULL_SPAN;
    }

    /**
     * @return returns how long this span took.
     */
    public abstract long getDuration();

    /**
     * notify we are done with operation. Call this method to trigger any logic that keeps track of the duration of this span.
     */
    public abstract void done();

}
