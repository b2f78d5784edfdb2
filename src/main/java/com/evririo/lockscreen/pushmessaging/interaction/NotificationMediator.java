package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.support.annotation.NonNull;

/**
 * Alternate headsup mode notification mediator.
 * Happens after NotificationCustomizer.
 */
public interface NotificationMediator {
    /**
     * Produces the final Notification. It runs after the customizer and may change the priority.
     */
    @NonNull
    Notification apply(@NonNull Notification.Builder notificationBuilder);
}
