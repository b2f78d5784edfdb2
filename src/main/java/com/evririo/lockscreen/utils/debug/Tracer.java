/*
 * Defines a tracer that hands out spans, with a ready no-op instance whose spans are the shared
 * null span. The private constructor means only classes nested in Tracer can extend it.
 */
package com.evririo.lockscreen.utils.debug;

import android.support.annotation.NonNull;

public abstract class Tracer {
    public static final Tracer NULL_TRACER = new Tracer() {
        @Override
        public Span startSpan(@NonNull final String spanName, final String traceId) {
            return Span.NULL_SPAN;
        }

        @Override
        public void stop() {}
        @Override
        public String toString() {
            return "NULL";
        }
    };

    public static Tracer getNullTracer() {
        return NULL_TRACER;
    }

    private Tracer() {
    }

    public abstract Span startSpan(@NonNull final String spanName, final String traceId);
    public abstract void stop();
}
