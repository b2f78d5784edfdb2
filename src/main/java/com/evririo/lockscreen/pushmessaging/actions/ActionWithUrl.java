/*
 * Base for actions driven by a URL from the push message. resolveOutput and execute are final, and
 * both start from the validated base URL. resolveOutput hands it to the subclass's resolveTarget.
 * execute first substitutes user data into it through ReplaceUrlHelper, passes the result to
 * executeUri and then registers success. The base URL is parcelled after the reporting data.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.plugins.utils.ReplaceUrlHelper;
import com.evririo.lockscreen.pushmessaging.ReportingData;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Preconditions;

/**
 * Action that operates on a target URL.
 */
abstract class ActionWithUrl<VerificationOutput> extends AbstractAction<VerificationOutput> implements Parcelable {

    private static final String TAG = ActionWithUrl.class.getSimpleName();
    private final String baseUrl;

    /**
     * Must read baseUrl after super(in) to mirror the write order in writeToParcel.
     */
    ActionWithUrl(Parcel in) {
        super(in);
        baseUrl = in.readString();
    }

    ActionWithUrl(@NonNull ReportingData reportingData, @Nullable String targetUri) {
        super(reportingData);
        this.baseUrl = targetUri;
    }

    @CallSuper
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(baseUrl);
    }

    /**
     * Package-private and non-final so tests can substitute the replacer.
     */
    @VisibleForTesting
    @NonNull
    ReplaceUrlHelper getUrlReplacer() {
        return ReplaceUrlHelper.getInstance();
    }

    @NonNull
    @Override
    public final VerificationOutput resolveOutput(@NonNull Context context) throws VerificationException {
        return resolveTarget(
                context, getValidatedBaseUri());
    }

    @WorkerThread
    @Override
    public final void execute(@NonNull Context context) throws ActionException, VerificationException {
        // Success is registered only once the URL has been validated and opened.
        Uri finalUri = buildFinalUri();
        Logger.logFormatted(TAG, "execute: baseUrl= %s finalUrl= %s", baseUrl, finalUri);
        executeUri(context, finalUri);
        super.execute(context);
    }

    @WorkerThread
    abstract void executeUri(@NonNull Context context, @NonNull Uri validUri) throws ActionException, VerificationException;


    @NonNull
    @WorkerThread
    abstract VerificationOutput resolveTarget(@NonNull Context context, @NonNull Uri validUri) throws VerificationException;

    @NonNull
    private Uri getValidatedBaseUri() throws VerificationException {
        // Shared by resolveOutput and execute, so both apply the same check to the base URL before
        // doing anything else.
        return Preconditions.parseValidUri(baseUrl, "target URI");
    }

    @NonNull
    private Uri buildFinalUri() throws VerificationException {
        // Validation applies to the base URL; its string form then goes through replaceUserData
        // and is parsed back into the Uri that executeUri receives.
        return Uri.parse(
                getUrlReplacer().replaceUserData(
                        getValidatedBaseUri().toString()));
    }

}
