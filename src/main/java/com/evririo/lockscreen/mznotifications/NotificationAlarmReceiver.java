package com.evririo.lockscreen.mznotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.utils.Logger;

/**
 * Receives the alarms of {@link NotificationsManager} (timer trigger, validity dismiss, snoozed
 * notification) and queues them as work of {@link NotificationsService}: an alarm may not start
 * a service of a background app on Android O and later, but a receiver may enqueue job work.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("MzSdk:NoticeAlarm", "onReceive: " + intent);
        NotificationsService.enqueueServiceWork(context, intent);
    }
}
