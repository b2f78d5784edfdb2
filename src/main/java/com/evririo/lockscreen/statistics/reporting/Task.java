/*
 * Runs one unit of work, either synchronously or on an executor, and records a state, a result and
 * an exception. The state goes AWAIT_EXECUTION, EXECUTING, then DONE or FAILED, and each setState
 * call fires the matching listener on the thread making the change. A task may run again once it
 * has finished, but not while it is awaiting or executing. Result callbacks set through
 * setResultListener are relayed to a Handler, and the running thread blocks until they return.
 */
package com.evririo.lockscreen.statistics.reporting;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.evririo.lockscreen.ExecutorsController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Task<Result> implements Runnable {

    /**
     * Posts result callbacks to the handler and waits until they have run
     */
    private static class ListenerDispatcher<Result> implements ResultListener<Result> {

        private ResultListener<Result> delegate;
        private Handler mHandler;

        public ListenerDispatcher(final ResultListener<Result> listener, final Handler handler) {
            this.delegate = listener;
            this.mHandler = handler;
        }

        @Override
        public synchronized void onDone(final Task<Result> task) {
            // onDone holds this dispatcher's monitor, and wait releases it, which lets the posted
            // runnable enter the synchronized block and call notifyAll to wake the task thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onDone(task);
                    synchronized (ListenerDispatcher.this) {
                        ListenerDispatcher.this.notifyAll();
                    }
                }
            });
            try {
                // This must not be reached on the handler's own thread, because the posted
                // runnable could then never run and this wait would not return.
                wait();
            } catch (InterruptedException ex) {
                Log.i("StatisticsMz:Sync", "Task listener failed", ex);
            }
        }

        @Override
        public synchronized void onFailed(final Task<Result> task) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onFailed(task);
                    synchronized (ListenerDispatcher.this) {
                        ListenerDispatcher.this.notifyAll();
                    }
                }
            });
            try {
                wait();
            } catch (InterruptedException ex) {
                Log.i("StatisticsMz:Sync", "Task listener failed", ex);
            }
        }
    }

    public enum State {
        AWAIT_EXECUTION,
        EXECUTING,
        DONE, FAILED
    }

    public interface AwaitListener<Result> {
        void onAwait(final Task<Result> task);
    }

    public interface ExecutingListener<Result> {
        void onExecuting(final Task<Result> task);
    }

    public interface ResultListener<Result> {
        void onDone(final Task<Result> task);

        void onFailed(final Task<Result> task);
    }

    protected AwaitListener awaitListener;
    protected ExecutingListener executingListener;
    protected ResultListener resultListener;

    private Result result;
    private Exception exception;

    /**
     * Null until the first runSync or runAsync.
     */
    private State state = null;

    protected ExecutorService executor = ExecutorsController.INSTANCE.QUEUE_EXECUTOR;
    /**
     * Set on the first DONE or FAILED and never cleared, so it stays true across later reruns.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public Task() {
    }

    @Override
    public void run() {
        // Calling run directly, rather than through runSync or runAsync, skips the AWAIT_EXECUTION
        // step.
        setState(State.EXECUTING);
        try {
            result = execute();
            setState(State.DONE);
        } catch (Exception ex) {
            this.exception = ex;
            setState(State.FAILED);
            Log.i("StatisticsMz:Sync", "Task failed ", ex);
        }
    }

    @WorkerThread
    protected abstract Result execute() throws Exception;

    /*Task execution state flow*/
    private synchronized void setState(State state) {
        // Listeners run while the task's monitor is held, so other synchronized calls on this task
        // wait until they finish.
        this.state = state;

        switch (state) {
            case AWAIT_EXECUTION:
                if (awaitListener != null)
                    awaitListener.onAwait(this);
                break;
            case EXECUTING:
                if (executingListener != null)
                    executingListener.onExecuting(this);
                break;
            case DONE:
                if (resultListener != null) {
                    resultListener.onDone(this);
                }
                // finished is set after onDone returns, so with a dispatcher isFinished turns true
                // only once the handler callback has run.
                finished.set(true);
                break;
            case FAILED:
                if (resultListener != null) {
                    resultListener.onFailed(this);
                }
                finished.set(true);
                break;
        }
    }

    /**
     * @return Task result if exist
     */
    @Nullable
    public Result getResult() {
        return result;
    }

    /**
     * @return task exception if exist
     */
    @Nullable
    public Exception getException() {
        return exception;
    }

    /**
     * @return state of this task
     */
    @NonNull
    public State getState() {
        return state;
    }

    /**
     * @return true if task completed (done or failed)
     * irrespective of the completion status.
     */
    public boolean isFinished() {
        return finished.get();
    }

    /**
     * Schedule run immediately in current thread
     */
    public synchronized Task<Result> runSync() {
        // The whole synchronous run happens inside this synchronized method, so a concurrent
        // runIfIdle or runAsync on the same task blocks until it ends rather than seeing it busy.
        if (isBusy()) {
            throw new IllegalStateException("Task is being executed now");
        }
        setState(State.AWAIT_EXECUTION);
        run();
        return this;
    }

    /**
     * Schedule async run
     */
    public synchronized Task<Result> runAsync() {
        if (isBusy()) {
            throw new IllegalStateException("Task is being executed now");
        }
        // Setting AWAIT_EXECUTION before queuing makes isBusy true at once, so a second runIfIdle
        // skips even before the executor starts the task.
        setState(State.AWAIT_EXECUTION);
        // Queued on the configured executor, ExecutorsController's QUEUE_EXECUTOR by default.
        executor.execute(this);
        return this;
    }

    /**
     * Schedule async run only if this task is not started yet
     */
    public synchronized Task<Result> runIfIdle() {
        // Unlike runSync and runAsync, this skips a busy task silently instead of throwing.
        if (!isBusy()) {
            runAsync();
        }
        return this;
    }

    private synchronized boolean isBusy() {
        return state == State.AWAIT_EXECUTION || state == State.EXECUTING;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public Task<Result> setResultListener(ResultListener<Result> resultListener, Handler handler) {
        // The listener is always wrapped, so onDone and onFailed run on the handler's thread.
        this.resultListener = new ListenerDispatcher<>(resultListener, handler);
        return this;
    }

}
