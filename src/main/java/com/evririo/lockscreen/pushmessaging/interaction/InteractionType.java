/*
 * Maps each interaction type to the Interaction it builds for a push message, using the shared
 * components for the context, status tracker and notification manager. none runs the action
 * directly with no notification. simple posts a notification made by the default factory. heads_up
 * and normal_big post an enhanced notification using the matching layout template. Every
 * notification-based type wraps its factory, the message and the notification manager in a
 * NotificationSender, which checks that notifications are allowed and then posts one.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.pushmessaging.PushMessage;
import com.evririo.lockscreen.pushmessaging.PushMessageComponents;
import com.evririo.lockscreen.pushmessaging.actions.ActionExecutor;
import com.evririo.lockscreen.utils.KeepClass;

/**
 * Push Interaction types mapping, to provide proper interaction working
 */
public enum InteractionType implements KeepClass {
    /**
     * Means that should be no any specific interaction with Push
     */
    none {
        @NonNull
        @Override
        public Interaction createInteraction(@NonNull PushMessage pushMessage, @NonNull PushMessageComponents dispatcherContext) {
            // The executor receives the status tracker and context, so the action runs without any
            // notification factory or template being created.
            return new ActionInteraction(new ActionExecutor(
                    dispatcherContext.getStatusTracker(), dispatcherContext.getContext()));
        }
    },
    simple {
        @NonNull
        @Override
        public Interaction createInteraction(@NonNull PushMessage pushMessage, @NonNull PushMessageComponents dispatcherContext) {
            Context context = dispatcherContext.getContext();
            // The default factory takes only the context, so this path needs no layout template,
            // no permission checker and no bitmap resolver.
            return new NotificationSender<>(
                    InteractionFactory.createSimpleInteraction(context),
                    pushMessage,
                    dispatcherContext.getNotificationManager());
        }
    },
    heads_up {
        @NonNull
        @Override
        public Interaction createInteraction(@NonNull PushMessage pushMessage, @NonNull PushMessageComponents dispatcherContext) {
            Context context = dispatcherContext.getContext();
            // The HEADS_UP template has heads-up layouts but a big layout id of 0. The posted
            // notification therefore gets a heads-up view and its expanded view is cleared.
            return new NotificationSender<>(
                    InteractionFactory.createNotificationFactory(context,
                            NotificationFactoryEnhancedNotification.Template.HEADS_UP),
                    pushMessage,
                    dispatcherContext.getNotificationManager());
        }
    },
    normal_big{
        @NonNull
        @Override
        public Interaction createInteraction(@NonNull PushMessage pushMessage, @NonNull PushMessageComponents dispatcherContext) {
            Context context = dispatcherContext.getContext();
            // The NORMAL_BIG template supplies a big layout and no heads-up layouts, so the
            // notification gets an expanded view and its heads-up view is left as the builder
            // produced it.
            return new NotificationSender<>(
                    InteractionFactory.createNotificationFactory(
                            context,
                            NotificationFactoryEnhancedNotification.Template.NORMAL_BIG),
                    pushMessage,
                    dispatcherContext.getNotificationManager());
        }
    };

    @NonNull
    public abstract Interaction createInteraction(@NonNull PushMessage pushMessage, @NonNull PushMessageComponents dispatcherContext);
}
