/*
 * Holds what the enhanced factory verified for one message: the layout template, the body text and
 * the loaded image. The sound customizer and heads-up mediator are passed up to NotificationSpec,
 * and the builder applies them in that order.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

class NotificationPayload extends NotificationFactory.NotificationSpec {
    final NotificationFactoryEnhancedNotification.Template template;
    final String text;
    final Bitmap bitmap;

    NotificationPayload(@NonNull NotificationCustomizer builderCustomizer,
                        NotificationMediator notificationCreator,
                        @NonNull NotificationFactoryEnhancedNotification.Template template,
                        @NonNull String text, @NonNull Bitmap bitmap) {
        super(builderCustomizer, notificationCreator);
        this.template = template;
        this.text = text;
        this.bitmap = bitmap;
    }
}
