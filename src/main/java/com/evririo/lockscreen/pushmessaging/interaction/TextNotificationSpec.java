/*
 * Holds the data for a plain text notification: the optional title and the required body, added to
 * the sound customizer and notification mediator kept by the base NotificationSpec.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Notification spec for {@link com.evririo.lockscreen.pushmessaging.interaction.DefaultNotificationFactory}
 */
class TextNotificationSpec extends NotificationFactory.NotificationSpec {

    final String title; // can be null
    final String body;

    TextNotificationSpec(@NonNull final NotificationCustomizer builderCustomizer,
                         @NonNull final NotificationMediator notificationCreator,
                         @Nullable final String title,
                         @NonNull final String body) {
        super(builderCustomizer, notificationCreator);
        this.title = title;
        this.body = body;
    }

}
