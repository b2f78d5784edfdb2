/*
 * JobIntentService that hands "action_statistics_sync" work to one SyncWorker per service instance
 * and skips that work while the worker is busy.
 */
package com.evririo.lockscreen.statistics.reporting;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class SyncService extends JobIntentService {

    private static int JOB_ID = 2020;

    private SyncWorker syncWorker;

    // Convenience method for enqueuing work in to this service.
    static void enqueue(Context context, Intent work) {
        enqueueWork(context, SyncService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncWorker = new SyncWorker();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if ("action_statistics_sync".equals(intent.getAction()) && !syncWorker.isBusy()) {
            // Busy is set before the sync starts; SyncWorker clears it later through its own
            // Handler message once runSync returns.
            syncWorker.setBusy(true);
            syncWorker.runSync();
        }
    }
}
