/*
 * App service whose runInBackground callback is annotated for worker threads.
 */
package com.evririo.lockscreen.appservices.lifecycle;

import android.support.annotation.WorkerThread;

public interface BackgroundTaskListener extends AppService {

    @WorkerThread
    void runInBackground();
}
