package com.evririo.lockscreen.dataaccess.calls;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

/**
 * Data call which obtains the supplied call only when subscribed,
 * on a background thread, and subscribes to it there.
 */
public class LazyCall<DataType, FailureType extends Exception> implements DataCall<DataType, FailureType> {

    private final Supplier<DataCall<DataType, FailureType>> provider;

    public LazyCall(@NonNull final Supplier<DataCall<DataType, FailureType>> provider) {
        this.provider = Preconditions.checkNotNull(provider);
    }

    @Override
    public void subscribe(@NonNull final OperationCallback<DataType, FailureType> callback) {

        // provider.get() runs on every subscribe, on a non-UI thread, so a new call may be
        // obtained each time. The callback runs on whatever thread that call chooses.
        ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                provider.get().subscribe(callback);
            }
        });
    }
}
