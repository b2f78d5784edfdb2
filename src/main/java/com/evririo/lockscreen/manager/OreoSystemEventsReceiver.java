/*
 * Keeps a chain of two-minute wake-up alarms going while the locker is enabled. Each time the
 * alarm fires, this receiver schedules the next one and records in Application whether an alarm is
 * pending. Passing false to scheduleNextAlarm, or a disabled locker, cancels the pending alarm
 * instead.
 */
package com.evririo.lockscreen.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

public class OreoSystemEventsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Only the receiver's own alarm action is handled; any other intent is ignored.
        if ("com.evririo.lockscreen.actions.SYSTEM_EVENTS".equalsIgnoreCase(intent.getAction())) {
            boolean isAlarmSet = scheduleNextAlarm(context, true);
            Application.getInstance().setSystemEventsAlarmActive(isAlarmSet);
            Logger.i("OreoSystemEventsReceiver", "-> Next Alarm Set? " + isAlarmSet);
        }
    }

    /**
     * Returns true only when an alarm was just scheduled. A missing AlarmManager, a disabled
     * locker or isEnable false all yield false.
     */
    public static boolean scheduleNextAlarm(Context context, boolean isEnable) {

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return false;
        }

        PendingIntent alarmIntent = createAlarmIntent(context);

        boolean isAlarmSet = false;

        if (Application.getInstance().isLockerEnabled() && isEnable) {

            // Cancel previous alarms to delete new alarms clones
            alarmManager.cancel(alarmIntent);

            // Elapsed realtime counts from boot, including sleep, so the delay of 2 * 60 * 1000 =
            // 120000 ms does not depend on the wall clock.
            long alarmTime = SystemClock.elapsedRealtime() + 2 * 60 * 1000;
            // set schedules a one-shot alarm, so the chain continues only because onReceive
            // schedules the next one.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, alarmIntent);

            Logger.i("OreoSystemEventsReceiver", "Next Time Alarm will trigger: " + alarmTime);

            isAlarmSet = true;

        } else {
            alarmManager.cancel(alarmIntent);
        }

        return isAlarmSet;
    }

    private static PendingIntent createAlarmIntent(final Context context) {
        Intent intent = new Intent(context, OreoSystemEventsReceiver.class);
        intent.setAction("com.evririo.lockscreen.actions.SYSTEM_EVENTS");
        // The same component, action, request code 0 and flags 0 match the same PendingIntent on
        // every call. That is what lets cancel remove an alarm set by an earlier call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        return pendingIntent;
    }
}
