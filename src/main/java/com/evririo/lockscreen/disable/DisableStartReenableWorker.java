/*
 * Background job that WorkManager runs at the trigger time to turn the locker back on, passing
 * along the source that requested it.
 */
package com.evririo.lockscreen.disable;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evririo.lockscreen.Application;

/**
 * Performs reenabling of {@link Application}
 */
public class DisableStartReenableWorker extends Worker {

    private final static String TAG = DisableStartReenableWorker.class.getSimpleName();

    /**
     * The source is stored as its enum ordinal, so the order of Application.From must stay the
     * same between enqueueing and running the job.
     */
    private final static String sourceKey = TAG + "_key_source";

    public DisableStartReenableWorker(@NonNull Context appContext,
                                      @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    public static Data createInputData(@NonNull final Application.From source) {
        Data.Builder builder = new Data.Builder();
        builder.putInt(sourceKey, source.ordinal());
        return builder.build();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Missing input falls back to the SETTINGS source. The job reports success once
        // reenableStart returns, whatever state it set.
        final int sourceOrdinal = getInputData().getInt(sourceKey, Application.From.SETTINGS.ordinal());
        final Application.From source = Application.From.values()[sourceOrdinal];

        DisableStartManager.reenableStart(getApplicationContext(), source);

        return ListenableWorker.Result.success();
    }
}
