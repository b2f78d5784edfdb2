/*
 * Triggers a customization sync after a push interaction. resolveSyncIntent checks that
 * CustomizationService is enabled in the package manager and builds its start intent. execute runs
 * that check at once, so a disabled service fails right away, then schedules the real work on the
 * shared scheduled executor after a random delay. The delayed task registers success and starts
 * the service, and its failures are only logged.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.customization.CustomizationService;
import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.ReportingData;
import com.evririo.lockscreen.utils.Logger;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Action that triggers a customization sync for {@link ActionType#sync} action.
 */
class ActionSync extends AbstractAction implements Parcelable {

    public static final String TAG = ActionSync.class.getSimpleName();

    ActionSync(@NonNull ReportingData reportingData) {
        super(reportingData);
    }

    private ActionSync(Parcel in) {
        super(in);
    }

    /**
     * Creates launch intent for {@link CustomizationService}
     *
     * @return {@link Intent} launch intent.
     * @throws VerificationException if the customization service component is disabled.
     */
    @NonNull
    public Intent resolveSyncIntent(@NonNull Context context) throws VerificationException {
        ComponentName serviceComponent = new ComponentName(context, CustomizationService.class);
        int componentStatus = context.getPackageManager().getComponentEnabledSetting(serviceComponent);
        // ENABLED and DEFAULT are accepted, so a component never switched at runtime counts as
        // enabled; any other state falls through to the exception.
        if (componentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return CustomizationService.createIntent(true, true, "push action", context);
        }
        throw new VerificationException("customization service is not enabled: componentStatus=" + componentStatus);
    }

    @NonNull
    @Override
    public Object resolveOutput(@NonNull Context context) throws VerificationException {
        return resolveSyncIntent(context);
    }

    /**
     * Verifies the sync intent, then starts the sync service after a random delay
     * on the scheduled executor.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void execute(@NonNull final Context context) throws ActionException, VerificationException {
        // The intent is discarded; the call only makes a disabled service throw to ActionExecutor
        // now, instead of inside the delayed task.
        resolveSyncIntent(context); //check that there will be no VerificationException
        // For example, a value of 120000 runs the sync two minutes after this call returns.
        int delay = randomDelay();
        Logger.logFormatted(TAG, "execute - will run sync in %s [ms]", delay);
        ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                Logger.logFormatted(TAG, "executing");
                try {
                    // Success is registered before the service starts. It is called here, not
                    // directly in execute, which is why the lint suppression is on the method.
                    ActionSync.super.execute(context);
                    // Resolved again because the component state is checked at run time, after the
                    // delay, as well as at scheduling.
                    Intent serviceIntent = resolveSyncIntent(context);
                    context.startService(serviceIntent);
                } catch (VerificationException | ActionException e) {
                    Logger.logException(TAG, "unexpected exception while executing", e);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    // random delay of up to five minutes, in milliseconds
    private int randomDelay() {
        return new Random().nextInt(300000);
    }

    public static final Parcelable.Creator<ActionSync> CREATOR = new Parcelable.Creator<ActionSync>() {
        @Override
        public ActionSync createFromParcel(Parcel parcel) {
            return new ActionSync(parcel);
        }

        @Override
        public ActionSync[] newArray(int i) {
            return new ActionSync[i];
        }
    };

}
