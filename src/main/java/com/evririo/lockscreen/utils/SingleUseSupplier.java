/*
 * Wraps a delegate Supplier so its value is computed once and cached: get forwards to a Guava
 * memoizing supplier whose inner get runs the delegate, then clears the delegate field so this
 * object no longer holds it.
 */
package com.evririo.lockscreen.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * {@link Supplier} that invokes its delegate at most once: throws an
 * {@link IllegalStateException} if the delegate would be invoked again
 * and an {@link AssertionError} on a cyclic call.
 *
 * @param <T> the type supplied
 */
public class SingleUseSupplier<T> implements Supplier<T> {

    public static <T> SingleUseSupplier<T> of(Supplier<T> delegate) {
        return new SingleUseSupplier<T>(delegate);
    }

    private final Supplier<T> supplier;
    
    private Supplier<T> delegate;
    
    private SingleUseSupplier(Supplier<T> delegate) {
        setDelegate(Preconditions.checkNotNull(delegate));
        supplier = Suppliers.memoize(new Supplier<T>() {
            
            // Per-thread flag marking that this thread is inside the delegate, so a delegate that
            // calls back into get on the same thread is caught.
            private ThreadLocal<Boolean> inCall = new ThreadLocal<Boolean>();
            
            @Override
            public T get() {
                Supplier<T> delegate = getDelegate();
                if (delegate == null) {
                    throw new IllegalStateException("called more than once");
                }
                if (Boolean.TRUE.equals(inCall.get())) {
                    throw new AssertionError("cyclic call");
                }
                inCall.set(true);
                T result;
                try {
                    result = delegate.get();
                } finally {
                    // Cleared in finally so a delegate that throws leaves no stale flag; the
                    // delegate is then still set, and a later get runs it again.
                    inCall.remove();
                }
                setDelegate(null);
                return result;
            }
        });
    }
    
    @Override
    public final T get() {
        return supplier.get();
    }
    
    private Supplier<T> getDelegate() {
        return this.delegate;
    }
    
    private void setDelegate(Supplier<T> delegate) {
        this.delegate = delegate;
    }
}
