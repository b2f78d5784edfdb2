/*
 * Bundles the context, notification manager and statistics reporter that message processing needs,
 * so they travel as one object. The constructor is package-private, so only code in this package
 * builds it. Each getter returns the value it was given.
 */
package com.evririo.lockscreen.pushmessaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Holder object for different sub-entities, which are needed for message processing
 */
public class PushMessageComponents {

    @NonNull
    private final Context context;

    @NonNull
    private final NotificationManagerCompat notificationManager;

    /**
     * The processor uses this reporter for impressions, display errors, cancelled actions and
     * retrieval errors.
     */
    @NonNull
    private final PushStatisticsReporter statusTracker;

    PushMessageComponents(@NonNull Context context,
                          @NonNull NotificationManagerCompat notificationManager,
                          @NonNull PushStatisticsReporter statusTracker) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.statusTracker = statusTracker;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public NotificationManagerCompat getNotificationManager() {
        return notificationManager;
    }

    @NonNull
    public PushStatisticsReporter getStatusTracker() {
        return statusTracker;
    }
}
