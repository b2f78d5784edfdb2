package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.ReportingData;

/**
 * Represents an action performed as the result of the push interaction.
 * <p>Contains the {@link ReportingData} used for reporting.
 */
public interface Action<VerificationOutput> extends Parcelable {

    /**
     * ActionExecutor reads the message id and action type from this on both success and failure,
     * so it must stay non-null for the action's lifetime.
     */
    @NonNull
    ReportingData getReportingData();

    /**
     * Verifies and extracts data necessary for execution of the action.
     *
     * @param context {@link Context}
     * @return the result of the verification
     * @throws VerificationException if verification failed, i.e. action cannot be performed
     *         from business logic point of view
     */
    @WorkerThread
    @NonNull
    VerificationOutput resolveOutput(@NonNull Context context) throws VerificationException;

    /**
     * Executes action logic.
     *
     * @param context {@link Context}
     * @throws ActionException if execution failed
     * @throws VerificationException if verification failed, i.e. action cannot be performed
     *         from business logic point of view
     */
    @WorkerThread
    void execute(@NonNull Context context) throws ActionException, VerificationException;

}
