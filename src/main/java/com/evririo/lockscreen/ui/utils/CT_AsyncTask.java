package com.evririo.lockscreen.ui.utils;

import android.os.Handler;
import android.os.Message;

import com.evririo.lockscreen.utils.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom implementation of {@link android.os.AsyncTask}.
 * <p/>
 * AsyncTask enables proper and easy use of the UI thread. This class allows
 * to perform background operations and publish results on the UI thread
 * without having to manipulate threads and/or handlers.
 * <p/>
 * Usage:<br/>
 * 1. Override {@link #doInBackground(Object[])}<br/>
 * 2. (optional) Override {@link #onPreExecute()}<br/>
 * 3. (optional) Override {@link #onProgressUpdate(Object[])}<br/>
 * 4. (optional) Override {@link #onPostExecute(Object)}<br/>
 * 5. (optional) Override {@link #onCancelled()}<br/>
 * <p/>
 * NOTE: executeOnExecutor is the only way to execute the task (execute is not
 * supported).
 * <p/>
 * Specialities: Only one task of this class will run at a time (executing a task
 * while another one is running does nothing). doInBackground will be call from a
 * other thread than the one the other callbacks are called on; only access data in
 * doInBackground while it is running (e.g. no access to Views).
 *
 * @param <Params>   Data given as parameter for {@link #doInBackground(Object[])}
 * @param <Progress> Data given as parameter for {@link #onProgressUpdate(Object[])}
 * @param <Result>   Data returned from {@link #doInBackground(Object[])}
 */
public abstract class CT_AsyncTask<Params, Progress, Result> {

    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished.
         */
        FINISHED,
    }

    // delivers results, progress and cancellation to the handler's thread
    private static final InternalHandler messageHandler = new InternalHandler();
    private static final String TAG = CT_AsyncTask.class.getSimpleName();
    // set while a task is running; shared by all tasks of this class
    private static AtomicBoolean taskRunning = new AtomicBoolean(false);
    // worker and mFuture are final so that they are published on
    // the AsyncTask constructor
    private final WorkerCallable<Params, Result> worker;
    /**
     * Wraps worker. done() posts the outcome to messageHandler instead of running callbacks on the
     * worker thread.
     */
    private final FutureTask<Result> mFuture;
    // Volatile to ensure the assignment from another thread (running
    // FutureTask.done()) is visible to the context of other threads.
    private volatile Status status = Status.PENDING;

    {
        worker = new WorkerCallable<Params, Result>() {
            public Result call() throws Exception {
                // Lowers the priority of the executor thread running doInBackground.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // mParams is assigned before the future is handed to the executor, so this thread
                // sees it.
                return doInBackground(mParams);
            }
        };
        mFuture = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    result = get();
                } catch (InterruptedException e) {
                    // The result stays null and is still posted as a normal result.
                    Logger.w("AsyncTask", e);
                } catch (ExecutionException e) {
                    // Rethrown on the completing thread. No message is posted, so neither
                    // onPostExecute nor onCancelled runs.
                    throw new RuntimeException(
                            "An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // Cancellation goes to onCancelled instead of finish(); the handler then ends
                    // the task and releases the shared flag.
                    messageHandler.obtainMessage(MESSAGE_POST_CANCEL, new AsyncTaskResult<Result>(
                            CT_AsyncTask.this, (Result[]) null))
                            .sendToTarget();
                    return;
                } catch (Throwable t) {
                    throw new RuntimeException(
                            "An error occured while executing doInBackground()", t);
                }

                // The result travels as a one-element array; the handler reads mData[0].
                messageHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult<Result>(
                        CT_AsyncTask.this, result))
                        .sendToTarget();
            }
        };
    }

    /**
     * Runs on the UI thread before {@link #doInBackground(Object[])}.
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the UI thread after doInBackground(Object). The specified result is the value
     * returned by doInBackground. This method won't be invoked if the task was cancelled.
     *
     * @param result The result of the operation computed by doInBackground.
     * @see #onPreExecute()
     * @see #doInBackground(Object[])
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the UI thread after publishProgress(Object[]) is invoked. The specified values are the
     * values passed to publishProgress(Object[]). Can be used to display the progress if updated
     * values are passed.
     *
     * @param values The values indicating progress.
     * @see #publishProgress(Object[])
     * @see #doInBackground(Object[])
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs on the UI thread after the task was cancelled.
     * <br><br>
     * Called instead of onPostExecute() if task was cancelled (by calling cancel(), for example).
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {
    }

    /**
     * Returns true if this task was cancelled before it completed normally.
     *
     * @return true if task was cancelled before it completed
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * Attempts to cancel execution of this task.  This attempt will
     * result in onCancelled being called.
     * <p/>
     * <p>This method indicates that the caller is no longer interested in the
     * result of the computation. Subsequent calls to {@link #isCancelled} will
     * always return <tt>true</tt>.</p>
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *                              task should be interrupted; otherwise, in-progress tasks are allowed
     *                              to complete.
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise.
     * @see #isCancelled()
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling while doInBackground runs still ends in done(), so onCancelled is posted
        // instead of a result.
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * Updates progress on UI thread. The progress will be passed to {@link #onProgressUpdate
     * (Object[])}.
     *
     * @param values The progress values to update the UI with.
     * @see #onProgressUpdate(Object[])
     * @see #doInBackground(Object[])
     */
    protected final void publishProgress(Progress... values) {
        // Can be called from doInBackground; onProgressUpdate then runs on the handler's thread.
        messageHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                new AsyncTaskResult<Progress>(this, values)).sendToTarget();
    }

    private void finish(Result result) {
        // A task cancelled after computing its result passes null to onPostExecute. The flag is
        // released only after the callback returns.
        onPostExecute(isCancelled() ? null : result);

        status = Status.FINISHED;
        taskRunning.set(false);
    }

    /**
     * Executes the task with the specified parameters on the given executor. The task returns
     * itself (this) so that the caller can keep a reference to it.
     * <p/>
     * NOTE: if another task of this class is already running, nothing is executed.
     *
     * @param exec The executor to run the task on.
     * @param args The parameters of the task.
     * @return This instance of CT_AsyncTask.
     */
    public CT_AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                    Params... args) {
        // An instance can start only from PENDING. A second executeOnExecutor on the same instance
        // throws.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        // Fails when another task already holds the shared flag. The call then returns with status
        // still PENDING and nothing runs.
        if (taskRunning.compareAndSet(false, true)) {
            status = Status.RUNNING;
            // Runs on the calling thread before the background work is submitted.
            this.onPreExecute();

            worker.mParams = args;
            exec.execute(mFuture);
        }

        return this;
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * method must be used to compute all of the background work.<br><br>
     * The specified parameters are the parameters passed to
     * executeOnExecutor(java.util.concurrent.Executor, Object...) by the
     * caller of this task.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute(Object)
     * @see #publishProgress(Object[])
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Created with the no-argument Handler constructor during static initialisation. Callbacks
     * therefore run on the looper of the thread that first loads CT_AsyncTask.
     */
    private static class InternalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // Only MESSAGE_POST_RESULT carries a non-null array; the cancel message
                    // carries a null array.
                    result.task.finish(result.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.mData);
                    break;
                case MESSAGE_POST_CANCEL:
                    result.task.onCancelled();
                    if (result.task.status == Status.RUNNING) {
                        result.task.status = Status.FINISHED;
                        taskRunning.set(false);
                    }
                    break;
            }
        }
    }

    /**
     * Carries the execute arguments from executeOnExecutor to call().
     */
    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] mParams;
    }

    /**
     * Pairs a task with its payload, so one static handler can serve every task instance.
     */
    private static class AsyncTaskResult<Data> {
        final CT_AsyncTask task;
        final Data[] mData;

        AsyncTaskResult(CT_AsyncTask task, Data... data) {
            this.task = task;
            mData = data;
        }
    }

    /**
     * Message codes; each must be distinct within messageHandler.
     */
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;
    private static final int MESSAGE_POST_CANCEL = 0x3;
}
