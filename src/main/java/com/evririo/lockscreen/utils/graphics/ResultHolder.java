package com.evririo.lockscreen.utils.graphics;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

/**
 * Receiver that holds the delivered result. It is valid only after the receiver was called.
 *
 */
class ResultHolder<T> implements Resolver.Callback2<T> {
    private boolean called = false;
    private T result;

    /** @throws IllegalStateException receiver was not called */
    public T getResult() throws IllegalStateException {
        if (!isCalled()) {
            throw new IllegalStateException("receiver was not called");
        }
        return result;
    }

    public boolean isCalled() {
        return called;
    }

    @Override
    public void onResult(@NonNull T result) {
        // checkNotNull throws before called is set, so a null result leaves the holder not called
        // and getResult still throws.
        this.result = Preconditions.checkNotNull(result);
        this.called = true;
    }

    @Override
    public String toString() {
        return "{called=" + called + ", result=" + result + "}";
    }
}
