/*
 * Enum singleton that builds the app's shared thread pools and a main-thread Handler when INSTANCE
 * is first used, sizing the queue pool by the application's device-speed flag. Callers hand
 * parallel background work to QUEUE_EXECUTOR, one-at-a-time work to SERIAL_EXECUTOR, delayed work
 * to SCHEDULED_EXECUTOR, and main-thread work to UI_THREAD. The run helpers either run a task
 * inline or dispatch it, depending on the calling thread, and executeAndWait blocks its caller
 * until each task finishes or times out.
 */
package com.evririo.lockscreen;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.AppUtils;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton controller for the background executors:
 * <ul>
 *     <li>{@link #QUEUE_EXECUTOR}</li>
 *     <li>{@link #SERIAL_EXECUTOR}</li>
 *     <li>etc.</li>
 * </ul>
 */
public enum ExecutorsController implements NonUiThreadRunner {

    INSTANCE;

    /**
     * Per-task limit in executeAndWait, applied both to waiting for the next completion and to
     * reading its result.
     */
    private static final long ASYNC_TASKS_TIMEOUT_SECONDS = 3L;

    public final ExecutorService QUEUE_EXECUTOR;
    public final ExecutorService SERIAL_EXECUTOR;
    public final ScheduledExecutorService SCHEDULED_EXECUTOR;
    public final Handler UI_THREAD;

    private ExecutorsController() {
        // One queue is shared by both wrapped executors through ExecutorFactory.wrap.
        final BlockingQueue<Runnable> linkQueue = ExecutorFactory.createQueue(1);

        // All threads are daemon threads with priority 1 that report uncaught errors to the
        // application handler; each build() below keeps the name format set just before it.
        final ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder() //
                .setDaemon(true) //
                .setPriority(1) //
                .setUncaughtExceptionHandler(Application.uncaughtExceptionHandler);

        final boolean isDeviceFast = Application.getInstance().isDeviceFast();
        // Fast devices get 4 core and 16 maximum threads, others 2 and 4; idle threads above the
        // core count end after 60 seconds.
        final int coreThreadsQuantity = isDeviceFast ? 4 : 2;
        final int maxThreadsQuantity = isDeviceFast ? 16 : 4;

        QUEUE_EXECUTOR = ExecutorFactory.wrap( //
                new ThreadPoolExecutor( //
                        coreThreadsQuantity,
                        maxThreadsQuantity,
                        60L,
                        TimeUnit.SECONDS, //
                        new LinkedBlockingDeque<>(), //
                        threadFactoryBuilder //
                                .setNameFormat("Queue-Executor-Th-%1$d").build()), //
                linkQueue);

        SERIAL_EXECUTOR = ExecutorFactory.wrap( //
                new ThreadPoolExecutor( //
                        1, //
                        1, //
                        0L,
                        TimeUnit.MILLISECONDS, //
                        new LinkedBlockingDeque<Runnable>(){
                            @Override
                            public boolean offer(Runnable runnable) {
                                return super.offerFirst(runnable);
                            }

                            @Override
                            public Runnable remove() {
                                return super.removeFirst();
                            }
                        }, //
                        threadFactoryBuilder //
                                .setNameFormat("Serial-Executor-Th-%1$d").build()), //
                linkQueue);

        SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor( //
                2, //
                threadFactoryBuilder //
                        .setNameFormat("Schedule-Executor-Th-%1$d").build());


        UI_THREAD = new Handler(Looper.getMainLooper());
    }

    public <Params, Progress, Result, T extends AsyncTask<Params, Progress, Result>>
    AsyncTask<Params, Progress, Result> executeTask(final T task,
                                                    final Params... params) {
        // Runs the task on QUEUE_EXECUTOR instead of AsyncTask's default executor; a null or empty
        // params array is passed on as null.
        return task.executeOnExecutor(QUEUE_EXECUTOR,
                params != null && params.length != 0 ? params : null);
    }

    /**
     * The tasks iterable is walked twice, once to submit and once to wait, so it must yield the
     * same tasks both times.
     */
    public static <T, S extends Callable<T>> void executeAndWait(final Iterable<S> tasks) {
        final ExecutorService executorService = INSTANCE.QUEUE_EXECUTOR;
        final CompletionService<T> completionService = new ExecutorCompletionService<>(executorService);

        for (final S task : tasks) {
            completionService.submit(task);
        }

        for (final S task : tasks) {
            try {
                // Each poll takes whichever task finishes next, not the one named by the loop, and
                // the waits add up: with four stuck tasks the caller blocks about 12 seconds.
                final Future<T> future = completionService.poll(ASYNC_TASKS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (future == null) {
                    throw new TimeoutException();
                }
                // The future is already done here, so get returns at once or throws an
                // ExecutionException carrying the task's failure.
                future.get(ASYNC_TASKS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (final Exception e) {
                final Thread thread = Thread.currentThread();
                // Timeouts and task failures are reported to the application handler, and the loop
                // goes on with the remaining tasks.
                Application.uncaughtExceptionHandler.uncaughtException(thread, e);
            }
        }
    }

    @Override
    public void runOnNonUiThread(@NonNull final Runnable runnable) {
        Preconditions.checkNotNull(runnable);

        // On the main thread the runnable is queued to QUEUE_EXECUTOR; on any other thread it runs
        // at once on the caller.
        if (AppUtils.isMainThread()) {
            QUEUE_EXECUTOR.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public void runOnUiThread(@NonNull final Runnable runnable) {
        Preconditions.checkNotNull(runnable);
        // Mirror of runOnNonUiThread: callers on other threads post to the main looper, and
        // main-thread callers run the runnable inline.
        if (!AppUtils.isMainThread()) {
            UI_THREAD.post(runnable);
        } else {
            runnable.run();
        }
    }
}
