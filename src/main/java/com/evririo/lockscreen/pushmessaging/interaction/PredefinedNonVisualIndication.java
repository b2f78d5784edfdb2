/*
 * Keyword-mapped customizers that set a notification builder's default sound, light and vibration
 * flags. fromKeyword returns the constant whose keyword equals the input exactly, or null
 * otherwise. An empty string selects LEGACY_MODE, which keeps the builder's defaults as they are.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

/**
 * Type of sound indication states.
 * Each of them represents one of valid non-visual indication state.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public enum PredefinedNonVisualIndication implements NotificationCustomizer {
    LEGACY_MODE(""){
        @Override
        public void apply(@NonNull Notification.Builder notificationBuilder) {
            // nothing - in legacy mode
        }
    },
    SYSTEM_SOUND("default"){
        @Override
        public void apply(@NonNull Notification.Builder notificationBuilder) {
            // setDefaults replaces the whole flag set. Vibration requested earlier through
            // DEFAULT_ALL is therefore dropped.
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }
    },
    VIBRATE("vibrate") {
        @Override
        public void apply(@NonNull Notification.Builder notificationBuilder) {
            // This likewise drops DEFAULT_SOUND, so the notification vibrates and lights without
            // the default sound.
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }
    };

    private final String keyword;

    PredefinedNonVisualIndication(@NonNull String keyword) {
        this.keyword = keyword;
    }

    @Nullable
    static NotificationCustomizer fromKeyword(@Nullable String keyword) {
        for (PredefinedNonVisualIndication indication : PredefinedNonVisualIndication.values()) {
            // The call is made on the constant's keyword, so a null input only fails every
            // comparison and returns null.
            if (indication.keyword.equals(keyword)) {
                return indication;
            }
        }
        return null;
    }
}
