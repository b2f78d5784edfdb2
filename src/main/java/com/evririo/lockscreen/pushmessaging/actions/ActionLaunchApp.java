/*
 * Opens an installed app's launch activity for a push interaction. resolveLaunchIntent turns the
 * stored package name into the app's launch intent and fails with VerificationException when no
 * launch intent is found. resolveOutput returns that intent, and execute starts it before
 * registering success. The package name is carried through a Parcel after the base class's
 * reporting data.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.ReportingData;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Preconditions;

/**
 * Action launches application by {@link ActionType#launch_app} action.
 */
class ActionLaunchApp extends AbstractAction implements Parcelable {

    /**
     * Nullable in the type, but ActionType.launch_app substitutes the host app's own package name
     * when the message's target is null or empty.
     */
    @Nullable
    private final String packageName;

    @NonNull
    @Override
    @WorkerThread
    public Object resolveOutput(@NonNull Context context) throws VerificationException {
        return resolveLaunchIntent(context);
    }

    private ActionLaunchApp(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel writes it after the reporting data.
        packageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(packageName);
    }

    ActionLaunchApp(@NonNull ReportingData reportingData, @Nullable String packageName) {
        super(reportingData);
        this.packageName = packageName;
    }

    /**
     * Creates launch intent for {@link #packageName}
     *
     * @return {@link Intent} launch intent.
     * @throws VerificationException if application ID is empty or no such application.
     */
    @NonNull
    @WorkerThread
    public Intent resolveLaunchIntent(@NonNull Context context) throws VerificationException {
        Preconditions.checkNotEmpty(packageName, "application id");
        // The null branch yields null, which the check below turns into a VerificationException; a
        // null result from AppUtils for a package without a launch intent ends the same way.
        Intent intent = packageName != null ? AppUtils.getLaunchIntent(context, packageName) : null;
        if (intent == null) {
            throw new VerificationException("no launch intent - app not installed or no main activity");
        }
        return intent;
    }

    @WorkerThread
    @Override
    public void execute(@NonNull Context context) throws ActionException, VerificationException {
        // Success is registered only once the app has started; a missing app throws
        // VerificationException first.
        startActivityIntent(context, resolveLaunchIntent(context));
        super.execute(context);
    }

    public static final Parcelable.Creator<ActionLaunchApp> CREATOR = new Creator<ActionLaunchApp>() {
        @Override
        public ActionLaunchApp createFromParcel(Parcel parcel) {
            return new ActionLaunchApp(parcel);
        }

        @Override
        public ActionLaunchApp[] newArray(int i) {
            return new ActionLaunchApp[i];
        }
    };

}
