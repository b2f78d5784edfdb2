package com.evririo.lockscreen;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Builds the executors of {@link ExecutorsController}.
 */
final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /**
     * A queue holding at most {@code capacity} tasks.
     */
    @NonNull
    static BlockingQueue<Runnable> createQueue(int capacity) {
        return new LinkedBlockingQueue<>(capacity);
    }

    /**
     * The pool as a plain ExecutorService, so callers can't reconfigure it.
     *
     * @param linkQueue the queue shared by the executors made together; the pool keeps taking its
     *                  work from its own queue
     */
    @NonNull
    static ExecutorService wrap(@NonNull ThreadPoolExecutor pool, @NonNull BlockingQueue<Runnable> linkQueue) {
        return Executors.unconfigurableExecutorService(pool);
    }
}
