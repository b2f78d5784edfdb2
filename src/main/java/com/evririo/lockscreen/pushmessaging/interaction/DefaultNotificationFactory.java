/*
 * Turns a push message into a text notification spec and then into an Android notification.
 * createContent (also reached through createEntity) copies the message's title, body, sound
 * customizer and mediator into a TextNotificationSpec. buildNotification then fills a
 * Notification.Builder with the title, the text, an icon and the click and dismiss intents tied to
 * the action. The spec's customizer runs on that builder, and the spec's mediator turns the tuned
 * builder into the final Notification.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginNotificationContext;
import com.evririo.lockscreen.pushmessaging.PushMessage;
import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.utils.Preconditions;
import com.google.common.base.Strings;

/**
 * Common message which does not require any specific manipulation on {@link NotificationSpec}.
 * <p/>
 * Uses native {@link Notification.Builder} formatting and common set of sub-strategies {@link NotificationCustomizer}
 * and {@link NotificationMediator}.
 */
class DefaultNotificationFactory implements NotificationFactory {

    private final Context context;

    DefaultNotificationFactory(@NonNull final Context context) {
        this.context = context;
    }

    /** Prepares notification data for further displaying engaging user to desired action from the message */
    @NonNull
    public TextNotificationSpec createContent(@NonNull final PushMessage source) throws VerificationException {
        // The body must be present, while the title may be null; a null or empty title is replaced
        // later in buildNotification.
        final String body = Preconditions.checkNotNull(source.getBody(), "notification body");
        return new TextNotificationSpec(source.getNonVisualIndication(), source.getHeadsUpNotificationMediator(), source.getTitle(), body);
    }

    @NonNull
    public Notification buildNotification(@NonNull final TextNotificationSpec content,
                                                 @NonNull final Action<?> action) {
        final int smallIconResId = getSmallIcon();

        // A null or empty title falls back to the application name, so the notification never
        // shows an empty heading.
        final String title = Strings.isNullOrEmpty(content.title) ? context.getString(R.string.application_name) : content.title;
        final Notification.Builder builder;

        // On API 26 and later a builder needs a notification channel id, so the two-argument
        // constructor is used there.
        if (Build.VERSION.SDK_INT > 25) {
            // instantiated only for the side effects of its constructor
            new PluginNotificationContext(context);
            builder = new Notification.Builder(context, "11aa78ec-fc80-11e7-8450-fea9aa178066");
        } else {
            builder = new Notification.Builder(context);
        }

        // Auto-cancel removes the notification once tapped; both the tap and the swipe-away route
        // the action to NotificationInteractionService.
        builder.setContentIntent(NotificationInteractionService.getClickIntent(context, action))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content.body)
                .setSmallIcon(smallIconResId)
                .setDeleteIntent(NotificationInteractionService.getDismissIntent(context, action))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_LIGHTS);

        // The customizer runs after the common settings so it can override them; for example,
        // SoundIndication resets the defaults and sets an explicit sound.
        content.builderCustomizer.apply(builder);

        return content.notificationCreator.apply(builder);
    }

    private int getSmallIcon() {
        return R.drawable.app_icon_white;
    }

    @Override
    @NonNull
    public NotificationSpec createEntity(@NonNull final PushMessage source) throws VerificationException {
        return createContent(source);
    }

    @NonNull
    @Override
    public Notification buildNotification(@NonNull final NotificationSpec entity, @NonNull final Action action) {
        // The entity must be a TextNotificationSpec, which is what createEntity returns; any other
        // NotificationSpec fails the cast.
        return buildNotification((TextNotificationSpec)entity, action);
    }

}
