/*
 * Maps a heads-up keyword from a push message to a strategy that turns a Notification.Builder into
 * the final Notification. fromKeyword searches the constants for an exact keyword match and
 * returns null when none matches. Each constant's apply may adjust the builder first: ON raises
 * priority, OFF lowers it and marks the built notification so it does not pop up, and LEGACY_MODE
 * leaves the builder untouched.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

/**
 * Alternate headsup mode mediator
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public enum HeadsUpNotificationMediators implements NotificationMediator {
    /**
     * The empty keyword is matched only by an empty string. This mode builds with whatever
     * priority the builder already carries.
     */
    LEGACY_MODE(""){
        @NonNull
        @Override
        public Notification apply(@NonNull Notification.Builder notificationBuilder) {
            return notificationBuilder.build();
        }
    },
    ON("on"){
        @NonNull
        @Override
        public Notification apply(@NonNull Notification.Builder notificationBuilder) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            return notificationBuilder.build();
        }
    },
    OFF("off"){
        @NonNull
        @Override
        public Notification apply(@NonNull Notification.Builder notificationBuilder) {
            // setCustomHeadsUpContentView exists only from API 24, which is the first level above
            // M, so the guard keeps older devices from calling it. Passing null clears any custom
            // heads-up layout set earlier on the builder.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                notificationBuilder.setCustomHeadsUpContentView(null);
            }
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
            Notification notification = notificationBuilder.build();
            // framework extra that suppresses the heads-up display
            notification.extras.putInt("headsup", 0);
            return notification;
        }
    };

    private final String keyword;

    HeadsUpNotificationMediators(@NonNull String keyword) {
        this.keyword = keyword;
    }

    @NonNull
    @Override
    public abstract Notification apply(@NonNull Notification.Builder notificationBuilder);

    @Nullable
    public static NotificationMediator fromKeyword(@NonNull String keyword) {
        // Matching uses equals and so is exact and case-sensitive. For example, "on" returns ON,
        // while "On" or " on" returns null.
        for (HeadsUpNotificationMediators mediator : HeadsUpNotificationMediators.values()) {
            if (mediator.keyword.equals(keyword)) {
                return mediator;
            }
        }
        return null;
    }
}
