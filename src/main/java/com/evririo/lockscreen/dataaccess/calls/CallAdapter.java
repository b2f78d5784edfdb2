/*
 * Turns a Retrofit call into a DataCall whose successful body is converted by a mapper before
 * reaching the subscriber. subscribe wraps the subscriber in a ResultMapper and wraps that in a
 * CallbackAdapter, so results arrive on the UI thread, then enqueues the call. Failures pass
 * through unchanged as DataAccessException.
 */
package com.evririo.lockscreen.dataaccess.calls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import retrofit2.Call;
import retrofit2.Callback;

public class CallAdapter<SourceType, ResponseType> implements
        DataCall<ResponseType, DataAccessException> {

    private final Call<SourceType> call;
    private final Function<SourceType, ResponseType> mapper;

    public static <SourceType, ResponseType> DataCall<ResponseType, DataAccessException> adapt(
            @NonNull final Call<SourceType> call,
            @NonNull final Function<SourceType, ResponseType> mapper) {
        return new CallAdapter<>(call, mapper);
    }

    private CallAdapter(
            final Call<SourceType> call,
            final Function<SourceType, ResponseType> mapper) {
        // Both arguments are checked here, so a null call or mapper fails at adapt time with a
        // NullPointerException instead of at subscription.
        this.call = Preconditions.checkNotNull(call);
        this.mapper = Preconditions.checkNotNull(mapper);
    }

    @Override
    public void subscribe(
            @NonNull final OperationCallback<ResponseType, DataAccessException> callback) {
        final Callback<SourceType> wrapper = CallbackAdapter.wrap(
                new ResultMapper<SourceType, ResponseType>(callback, mapper));
        // The first subscribe enqueues this Call instance; later ones enqueue a fresh clone of it.
        (call.isExecuted() ? call.clone() : call).enqueue(wrapper);
    }

    /**
     * Applies the mapper to each successful body, which may be null, and hands the mapped value to
     * the wrapped callback; an exception thrown by the mapper is not caught here.
     */
    private static class ResultMapper<SourceType, ResponseType> implements
            OperationCallback<SourceType, DataAccessException> {

        private final OperationCallback<ResponseType, DataAccessException> callback;
        private final Function<SourceType, ResponseType> mapper;

        public ResultMapper(
                final OperationCallback<ResponseType, DataAccessException> callback,
                final Function<SourceType, ResponseType> func) {
            this.callback = callback;
            this.mapper = func;
        }

        @Override
        public void onSuccess(@Nullable final SourceType data) {
            callback.onSuccess(mapper.apply(data));
        }

        @Override
        public void onFailure(@Nullable final DataAccessException error) {
            callback.onFailure(error);
        }

    }
}
