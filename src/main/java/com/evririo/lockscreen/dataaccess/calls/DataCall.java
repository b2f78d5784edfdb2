package com.evririo.lockscreen.dataaccess.calls;

import android.support.annotation.NonNull;

/**
 * An operation that delivers its result, or its failure, to the callback that subscribes to it.
 *
 * @param <T> the result type
 * @param <F> the failure type
 */
public interface DataCall<T, F extends Throwable> {

    void subscribe(@NonNull OperationCallback<T, F> callback);
}
