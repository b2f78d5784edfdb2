package com.evririo.lockscreen.dataaccess.calls;

import android.support.annotation.Nullable;

/**
 * Receives the outcome of a {@link DataCall}: either its result or its failure.
 *
 * @param <T> the result type
 * @param <F> the failure type
 */
public interface OperationCallback<T, F extends Throwable> {

    void onSuccess(@Nullable T data);

    void onFailure(@Nullable F error);
}
