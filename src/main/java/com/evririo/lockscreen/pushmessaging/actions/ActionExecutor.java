/*
 * Runs a push action off the UI thread and reports its outcome to the PushStatisticsReporter. A
 * normal return from Action.execute is reported as a click for the message and action type. An
 * ActionException or VerificationException is logged and reported as an action failure. Callers
 * may invoke execute from any thread; it only posts the work and returns.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.NonUiThreadRunner;
import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.PushStatisticsReporter;
import com.evririo.lockscreen.pushmessaging.ReportingData;
import com.evririo.lockscreen.utils.Logger;

/**
 * Manages action execution with reporting.
 * <p>
 * Reports success or failure via {@link com.evririo.lockscreen.pushmessaging.PushStatisticsReporter}.
 */
public class ActionExecutor {

    private static final String TAG = ActionExecutor.class.getSimpleName();
    protected final Context context;
    protected final PushStatisticsReporter listener;
    private final NonUiThreadRunner executor;

    public ActionExecutor(@NonNull PushStatisticsReporter listener, @NonNull Context context) {
        this(listener, context, ExecutorsController.INSTANCE);
    }

    /**
     * Test seam for injecting the executor; the public constructor passes the shared
     * ExecutorsController.INSTANCE.
     */
    @VisibleForTesting
    ActionExecutor(@NonNull PushStatisticsReporter listener,
                   @NonNull Context context,
                   @NonNull ExecutorsController executor) {
        this.listener = listener;
        this.context = context;
        this.executor = executor;
    }

    @AnyThread
    public void execute(@NonNull final Action<?> action) {
        executor.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    action.execute(context);
                    // Reached only if execute returned normally; for ActionSync that is as soon as
                    // the sync is scheduled, before it runs.
                    reportSuccess(action);
                } catch (ActionException | VerificationException exc) {
                    Logger.logException(TAG, "executeAction - failed to execute: postInteractionAction=" + action, exc);
                    reportFailure(action, exc);
                }
            }
        });
    }

    private void reportSuccess(@NonNull Action<?> action) {
        final ReportingData reportingData = action.getReportingData();
        listener.reportClick(reportingData.getMessageId(), reportingData.getActionType());
    }

    private void reportFailure(@NonNull Action<?> action, @NonNull Exception exception) {
        final ReportingData reportingData = action.getReportingData();
        final String messageId = reportingData.getMessageId();
        listener.reportActionFailure(messageId, reportingData.getActionType(), exception);
    }

}
