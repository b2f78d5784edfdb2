/*
 * ActionExecutor driven by notification intents. A click runs the action through the inherited
 * execute. A dismiss does not run the action at all: it only reports a clear to the statistics
 * reporter, using the message id and interaction type from the action's reporting data.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.pushmessaging.PushStatisticsReporter;
import com.evririo.lockscreen.pushmessaging.ReportingData;
import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.pushmessaging.actions.ActionExecutor;

/**
 * Handles Notification actions.
 */
class NotificationActionHandler extends ActionExecutor {
    NotificationActionHandler(@NonNull PushStatisticsReporter listener, @NonNull Context context) {
        super(listener, context);
    }

    /**
     * Handle click on Notification.
     */
    @AnyThread
    void handleClick(@NonNull Action<?> action) {
        execute(action);
    }

    /**
     * Handle Notification dismiss.
     * Basic analytic report is sent.
     */
    @AnyThread
    void handleDismiss(@NonNull Action<?> action) {
        ReportingData pushData = action.getReportingData();
        // listener is inherited from ActionExecutor and is set through the super constructor call
        // above.
        listener.reportClear(pushData.getMessageId(), pushData.getInteractionType());
    }
}
