/*
 * Picks between two DataCalls at subscription time based on a condition, and stores each
 * successful result with a writer before delivering it when the condition holds. chooseSource
 * returns a wrapper. Each subscribe checks the condition again. It then either subscribes to the
 * second source and chains a background write and a UI-thread delivery, or subscribes the callback
 * straight to the first source.
 */
package com.evririo.lockscreen.dataaccess.source;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.dataaccess.calls.OperationCallback;
import com.evririo.lockscreen.dataaccess.calls.ResultWriter;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Preconditions;

public class ConditionalCache<ResultType> {

    private static final String TAG = ConditionalCache.class.getSimpleName();

    /**
     * Receives every successful result from the second source, but only while the condition holds.
     */
    private final ResultWriter<ResultType, DataAccessException> cache;

    private final Condition condition;

    /**
     * @param cache cache to be used if condition is satisfied
     * @throws NullPointerException if any of arguments is null
     */
    public ConditionalCache(
            @NonNull final ResultWriter<ResultType, DataAccessException> cache,
            @NonNull final Condition condition) {
        this.cache = Preconditions.checkNotNull(cache);
        this.condition = Preconditions.checkNotNull(condition);
    }

    private boolean shouldUseCache() {
        return this.condition.isEnabled();
    }

    @NonNull
    public DataCall<ResultType, DataAccessException> chooseSource(
            @NonNull final DataCall<ResultType, DataAccessException> directSource,
            @NonNull final DataCall<ResultType, DataAccessException> cachedSource) {

        Preconditions.checkNotNull(directSource);
        Preconditions.checkNotNull(cachedSource);

        return new DataCall<ResultType, DataAccessException>() {

            @Override
            public void subscribe(@NonNull final OperationCallback<ResultType, DataAccessException> callback) {
                Preconditions.checkNotNull(callback);

                // The condition is evaluated per subscription, so one returned call can switch
                // sources over time. With the condition from DataAccessHelper, for example, it
                // uses the second source while data is allowed and the first when it is not.
                if (shouldUseCache()) {
                    cachedSource.subscribe(new OperationCallback<ResultType, DataAccessException>() {
                        @Override
                        public void onFailure(final DataAccessException error) {
                            callback.onFailure(error);
                        }

                        @Override
                        public void onSuccess(final ResultType data) {
                            // The write is moved off the UI thread, and delivery is posted back
                            // only after put returns. So the subscriber sees the data after it has
                            // been stored or the store has failed.
                            ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        cache.put(data);
                                    } catch (DataAccessException e) {
                                        // A failed write is only logged; the subscriber still
                                        // receives the data.
                                        Logger.w(TAG, e);
                                    }
                                    ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(data);
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    directSource.subscribe(callback);
                }
            }
        };
    }

    public interface Condition {
        public boolean isEnabled();
    }

}
