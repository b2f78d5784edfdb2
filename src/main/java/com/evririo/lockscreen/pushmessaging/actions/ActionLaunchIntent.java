/*
 * Opens a target URI with an ACTION_VIEW intent. Building the intent checks through the
 * PackageManager that some activity can handle it, and throws VerificationException otherwise.
 * resolveOutput applies this to the validated base URI. execute, through ActionWithUrl, applies it
 * to the URI after user-data replacement and then starts the activity.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.ReportingData;

/**
 * Action launches application by {@link ActionType#launch_intent} action.
 */
class ActionLaunchIntent extends ActionWithUrl implements Parcelable {

    @NonNull
    @Override
    Object resolveTarget(@NonNull Context context, @NonNull Uri validUri) throws VerificationException {
        return buildViewIntent(context, validUri);
    }

    private ActionLaunchIntent(Parcel in) {
        // Only the base classes' fields are parcelled; this class adds none.
        super(in);
    }

    ActionLaunchIntent(@NonNull ReportingData reportingData, @Nullable String targetUri) {
        super(reportingData, targetUri);
    }

    @NonNull
    Intent buildViewIntent(@NonNull Context context, @NonNull Uri validUri) throws VerificationException {
        final Intent intent = new Intent(Intent.ACTION_VIEW, validUri);
        // Resolving before starting lets an unhandled URI surface as VerificationException instead
        // of a launch failure wrapped in ActionException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new VerificationException("no activity to handle URI: " + validUri);
        }
        return intent;
    }

    @Override
    @WorkerThread
    protected void executeUri(@NonNull Context context, @NonNull Uri uri) throws ActionException, VerificationException {
        // Built here from the final URI instead of reusing resolveTarget's intent, since the
        // replaced URI can differ from the base one.
        startActivityIntent(context, buildViewIntent(context, uri));
    }

    public static final Parcelable.Creator<ActionLaunchIntent> CREATOR = new Creator<ActionLaunchIntent>() {
        @Override
        public ActionLaunchIntent createFromParcel(Parcel parcel) {
            return new ActionLaunchIntent(parcel);
        }

        @Override
        public ActionLaunchIntent[] newArray(int i) {
            return new ActionLaunchIntent[i];
        }
    };
}
