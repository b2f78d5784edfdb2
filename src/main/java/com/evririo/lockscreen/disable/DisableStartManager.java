/*
 * Schedules, cancels and carries out the automatic re-enabling of the locker after a limited-time
 * disable. Scheduling enqueues one unique WorkManager job, named by TAG, that runs
 * DisableStartReenableWorker at the trigger time. The trigger time is also kept in default shared
 * preferences, with -1 meaning none, so it can be read back later. reenableStart, called by the
 * worker or directly, sets the locker state from the force_disable preference.
 */
package com.evririo.lockscreen.disable;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for managing  {@link ActivationMode type of ActivationModeEnabled } of {@link Application}
 */
public class DisableStartManager {

    public final static String TAG = DisableStartManager.class.getName();

    private DisableStartManager() {
        // no instances
    }

    public static void cancelScheduledReenable(Context context, Application.From source){
        // Cancels by the same unique name, then resets the stored time to -1.
        WorkManager.getInstance().cancelUniqueWork(TAG);

        storeTriggerTime(context, -1);

        Log.d(TAG, "cancelScheduledEnableApp");
    }

    public static void scheduleReenable(Context context, final long triggerTimeUtc, final Application.From source) {

        Log.d(TAG, "scheduleReenableStart: trigger time="+new Date(triggerTimeUtc));

        // The delay is the trigger time minus now; for example, a trigger 5 hours ahead gives
        // 18,000,000 ms.
        OneTimeWorkRequest disableStartWorker = new OneTimeWorkRequest.Builder(DisableStartReenableWorker.class)
              .setInitialDelay(triggerTimeUtc - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
              .setInputData(DisableStartReenableWorker.createInputData(source))
              .build();

        // REPLACE makes a new schedule supersede any pending one, so at most one job of this name
        // is pending.
        WorkManager.getInstance().enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, disableStartWorker);

        // Only schedules coming from settings store their trigger time; other sources queue the
        // job without storing it.
        if (source == Application.From.SETTINGS) {
            storeTriggerTime(context, triggerTimeUtc);
        }

    }

    private static void storeTriggerTime(Context context, final long triggerTimeUtc) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(context.getString(R.string.disable_start_for_limited_period_trigger_timestamp_key), triggerTimeUtc);
        edit.apply();
    }

    public static long getTriggerTime(final Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(context.getString(R.string.disable_start_for_limited_period_trigger_timestamp_key), -1);

    }

    public static void reenableStart(@NonNull final Context context,
                                     @NonNull final Application.From source) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Application instance = Application.getInstance();
        final boolean currentState = instance.isLockerEnabled();
        final boolean forceDisable = settings.getBoolean("force_disable", false);
        Logger.logFormatted(TAG, "reenableStart: currentState=%s forceDisable=%s", currentState, forceDisable);
        // The target state is the inverse of force_disable, and setLockerEnabled is called only
        // when it differs from the current state. For example, force_disable false with the locker
        // off makes it ACTIVE, while a locker already on is left alone.
        final boolean enabled = !forceDisable;
        if(enabled != currentState) {
            instance.setLockerEnabled(enabled ? ActivationMode.ACTIVE : ActivationMode.DISABLED, source, true);
        }

    }
}
