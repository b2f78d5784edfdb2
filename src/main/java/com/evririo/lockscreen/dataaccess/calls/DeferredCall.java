/*
 * Base for calls whose result a subclass computes synchronously, then delivered asynchronously
 * through the queue executor and the UI thread.
 */
package com.evririo.lockscreen.dataaccess.calls;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;

/**
 * An {@link DataCall} invokes {@link #getResult()} on background thread
 * and {@link OperationCallback#onSuccess(Object)} on UI thread
 */
public abstract class DeferredCall<T> implements DataCall<T, RuntimeException> {

    @Override
    public void subscribe(@NonNull final OperationCallback<T, RuntimeException> callback) {
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // getResult runs on the queue executor thread, so subclasses may block here. Only
                // onSuccess is ever called, and it receives whatever value was returned, including
                // null.
                final T result = getResult();
                ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    protected abstract T getResult();
}
