package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.PushMessage;
import com.evririo.lockscreen.pushmessaging.actions.Action;

/**
 * Strategy for conversion of input message body to specific representation and visualization of {@link PushMessage} as {@link Notification}.
 *
 * @param <NotificationEntity> entity specific to message indication method
 */
interface NotificationFactory<NotificationEntity extends NotificationFactory.NotificationSpec>  {

    /**
     * Parses message body and creates desired entity.
     *
     * @param source message to process
     * @return entity which characterises a message
     * @throws VerificationException validation problems of the message which prevent parsing to specific format
     */
    @NonNull
    NotificationEntity createEntity(@NonNull PushMessage source) throws VerificationException;

    /**
     * Creates notification for given entity
     *
     * @param entity data which should be used by notification
     * @param action handling which should be set for generated notification
     * @return indication method which will lead user to desired action
     */
    @NonNull
    Notification buildNotification(@NonNull NotificationEntity entity, @NonNull Action<?> action);

    /**
     * Representation model for media-agnostic content.
     * <p/>
     * Extended by specific representations, e.g. {@link TextNotificationSpec}.
     */
    class NotificationSpec {

        /**
         * Describes non-visual part of notification e.g. sound
         */
        @NonNull
        final NotificationCustomizer builderCustomizer;

        /**
         * Creates the notification from the tuned builder
         */
        final NotificationMediator notificationCreator;

        /**
         * A spec pairs two strategies. The customizer tunes the builder first, then the mediator
         * turns the tuned builder into the final Notification. DefaultNotificationFactory calls
         * them in that order.
         */
        public NotificationSpec(@NonNull final NotificationCustomizer builderCustomizer,
                                @NonNull final NotificationMediator notificationCreator) {
            // Both strategies are kept for the lifetime of the spec and used each time a
            // notification is built from it.
            this.builderCustomizer = builderCustomizer;
            this.notificationCreator = notificationCreator;
        }

    }

}
