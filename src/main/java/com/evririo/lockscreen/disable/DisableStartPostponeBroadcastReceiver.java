/*
 * Restores a limited-time disable when the receiver fires. A stored trigger time in the past
 * re-enables the locker at once, a future one is scheduled again for the same time, and no stored
 * time (-1) does nothing.
 */
package com.evririo.lockscreen.disable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

/**
 * Checks the stored trigger time of a limited-time start disabling and either re-enables
 * {@link Application} right away or reschedules the re-enabling.
 */
public class DisableStartPostponeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = DisableStartPostponeBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final long triggerTime = DisableStartManager.getTriggerTime(context);

        if (triggerTime >= 0) {

            if (triggerTime < System.currentTimeMillis()) {

                Logger.d(TAG, "Enable Start on BOOT_COMPLETE due to previous value from Disable Start for limited time");

                DisableStartManager.reenableStart(context.getApplicationContext(), Application.From.AUTO);

            } else {
                // reschedule timer
                Logger.d(TAG, "Enable Start Pending Intent reactivate on BOOT_COMPLETE due to "
                         + "previous value from Disable Start for limited time");

                // Scheduling with the settings source also stores the same trigger time again.
                DisableStartManager.scheduleReenable(context, triggerTime, Application.From.SETTINGS);

            }

        }

    }
}
