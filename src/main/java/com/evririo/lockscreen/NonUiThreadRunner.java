package com.evririo.lockscreen;

import android.support.annotation.NonNull;

/**
 * Interface for running tasks on non-UI thread.
 */
public interface NonUiThreadRunner {
    /**
     * Run task on non-UI thread.
     *
     * @param runnable task to run
     */
    void runOnNonUiThread(@NonNull Runnable runnable);
}
