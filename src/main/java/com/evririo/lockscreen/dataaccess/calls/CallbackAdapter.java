/*
 * Adapts Retrofit callbacks to an OperationCallback, posting every outcome to the UI thread and
 * turning unsuccessful HTTP responses into failures.
 */
package com.evririo.lockscreen.dataaccess.calls;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.google.common.base.Preconditions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallbackAdapter<DataType> implements Callback<DataType> {

    @NonNull
    private final OperationCallback<DataType, DataAccessException> listener;

    private CallbackAdapter(final OperationCallback<DataType, DataAccessException> listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    public static <DataType> Callback<DataType> wrap(
            final OperationCallback<DataType, DataAccessException> listener) {
        return new CallbackAdapter<>(listener);
    }

    @Override
    public void onResponse(
            @NonNull final Call<DataType> call,
            @NonNull final Response<DataType> response) {
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A response outside the 2xx range takes the failure path with an exception whose
                // message is the raw response's text form. Because onFailure posts again, this
                // failure reaches the listener one UI-thread hop later.
                if (response.isSuccessful()) {
                    listener.onSuccess(response.body());
                } else {
                    onFailure(call, new Exception(response.raw().toString()));
                }
            }
        });
    }

    @Override
    public void onFailure(
            @NonNull final Call<DataType> call,
            @NonNull final Throwable t) {
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every throwable, including the one built for an unsuccessful response, is
                // wrapped as the cause of a new DataAccessException.
                listener.onFailure(DataAccessException.from(t));
            }
        });
    }

}
