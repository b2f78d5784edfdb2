/*
 * Base for push-message actions: holds the message's reporting data, writes it to and reads it
 * from a Parcel, and on execute registers the message's action success with the PushProvider
 * service. Subclasses do their own work first and then call super.execute. They may use
 * startActivityIntent to launch an activity, with any launch failure turned into ActionException.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.PushProvider;
import com.evririo.lockscreen.pushmessaging.ReportingData;

abstract class AbstractAction<VerificationOutput> implements Action<VerificationOutput> {
    @NonNull
    private final PushProvider actionDispatcher;
    @NonNull
    private final ReportingData reportingData;
    AbstractAction(@NonNull ReportingData reportingData) {
        this.reportingData = reportingData;
        // Looked up from the application's service registry, not parcelled, so an action rebuilt
        // from a Parcel gets it again here through the delegating constructor.
        this.actionDispatcher = Application.getInstance().getService(PushProvider.class);
    }
    AbstractAction(Parcel in) {
        // Reads the ReportingData that writeToParcel writes first; subclasses read their own
        // fields after this, so write and read order must match.
        this(in.<ReportingData> readParcelable(AbstractAction.class.getClassLoader()));
    }
    @CallSuper
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(reportingData, 0);
    }

    @WorkerThread
    @CallSuper
    @Override
    public void execute(@NonNull Context context) throws ActionException, VerificationException {
        // Launch and URL actions call this after their own work, so a failed one registers no
        // success.
        actionDispatcher.registerMessageActionSuccess(context, reportingData.getMessageId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public final ReportingData getReportingData() {
        return reportingData;
    }

    @Override
    public String toString() {
        return getClass() + "{reportingData=" + reportingData + '}';
    }

    static void startActivityIntent(@NonNull Context context, @NonNull Intent intent) throws ActionException {
        // Android needs a new task to start an activity from a context that is not an Activity,
        // and the caller's context need not be one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            throw new ActionException(e);
        }
    }
}
