package com.evririo.lockscreen.delayedActivation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.cache.IntegerSettings;
import com.evririo.lockscreen.utils.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Turns the locker on by itself some time after the app was left suspended (or passive): the
 * first time after {@code delayActivationMinutesTillFirstActivation} minutes, each later time
 * {@code delayActivationMinutesBetweenSuccessiveActivations} minutes after the suspended screen
 * was seen again, at most {@code delayActivationNumberOfIterations} times.
 */
public class DelayedActivationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = DelayedActivationBroadcastReceiver.class.getSimpleName();

    private static final String ACTION_ACTIVATE = "com.evririo.lockscreen.action.DELAYED_ACTIVATION";
    /**
     * How many delayed activations have fired so far.
     */
    private static final String ITERATIONS_KEY = "delayed_activation_iterations_done";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_ACTIVATE.equals(intent.getAction())) {
            return;
        }
        final Application application = Application.getInstance();
        final ActivationMode mode = application.getActivationMode();
        Logger.d(TAG, "onReceive: mode=" + mode);
        // Only a suspended or passive app is woken; one the user turned off stays off.
        if (mode == ActivationMode.SUSPENDED || mode == ActivationMode.PASSIVE) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putInt(ITERATIONS_KEY, preferences.getInt(ITERATIONS_KEY, 0) + 1).apply();
            application.setLockerEnabled(ActivationMode.ACTIVE, Application.From.SUSPENDED_MODE, true);
        }
    }

    /**
     * Schedules the next activation, unless all of them have been used.
     */
    public static void scheduleActivation(Context context) {
        final IntegerSettings settings = Application.getInstance().getSettings().bitmapCache;
        final int done = PreferenceManager.getDefaultSharedPreferences(context).getInt(ITERATIONS_KEY, 0);
        if (done >= settings.delayActivationNumberOfIterations.get()) {
            Logger.d(TAG, "scheduleActivation: all " + done + " activations used");
            return;
        }
        final int minutes = done == 0
                ? settings.delayActivationMinutesTillFirstActivation.get()
                : settings.delayActivationMinutesBetweenSuccessiveActivations.get();
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Replaces an activation scheduled before (same PendingIntent).
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(minutes),
                    createIntent(context));
            Logger.d(TAG, "scheduleActivation: in " + minutes + " min");
        }
    }

    public static void cancelDelayedActivation(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(createIntent(context));
        }
    }

    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, DelayedActivationBroadcastReceiver.class);
        intent.setAction(ACTION_ACTIVATE);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
