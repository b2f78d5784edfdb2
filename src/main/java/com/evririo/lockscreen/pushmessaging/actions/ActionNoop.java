/*
 * Action with no work of its own: its output is null, and because it does not override execute,
 * running it only registers success for the message through AbstractAction.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.ReportingData;

/**
 * {@link Action} that does nothing.
 */
class ActionNoop extends AbstractAction implements Parcelable {
    ActionNoop(@NonNull ReportingData reportingData) {
        super(reportingData);
    }

    private ActionNoop(Parcel in) {
        super(in);
    }

    /**
     * Does nothing.
     *
     * @param context {@link Context}
     * @return {@code null}
     */
    @NonNull
    @WorkerThread
    public Void resolveNoop(@NonNull Context context) throws VerificationException {
        return null;
    }

    @NonNull
    @Override
    @WorkerThread
    public Object resolveOutput(@NonNull Context context) throws VerificationException {
        // Delegates to resolveNoop, so the returned output is always null.
        return resolveNoop(context);
    }

    /**
     * Rebuilds from the reporting data alone, the only state that is parcelled.
     */
    public static final Parcelable.Creator<ActionNoop> CREATOR = new Creator<ActionNoop>() {
        @Override
        public ActionNoop createFromParcel(Parcel in) {
            return new ActionNoop(in);
        }

        @Override
        public ActionNoop[] newArray(int i) {
            return new ActionNoop[i];
        }
    };
}
