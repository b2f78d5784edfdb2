/*
 * Generic notification Interaction that overrides AbstractActionHandler's prepare and performWith
 * hooks. prepare refuses with VerificationException when notifications are off in the system or in
 * the app's preferences. Otherwise it asks the factory to turn the push message into its spec.
 * performWith builds a notification for the action from that spec and posts it through the
 * notification manager.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.pushmessaging.PushMessage;
import com.evririo.lockscreen.pushmessaging.actions.Action;

/**
 * Generic push interaction-flow.
 */
class NotificationSender<VerificationOutput extends NotificationFactory.NotificationSpec> extends AbstractActionHandler<VerificationOutput> {

    private final NotificationFactory<VerificationOutput> notificationFactory;
    private final PushMessage pushMessage;
    private final NotificationManagerCompat notificationManager;

    // ------------------------------------------------------------
    // Public API

    NotificationSender(@NonNull NotificationFactory<VerificationOutput> notificationFactory,
                       @NonNull PushMessage pushMessage,
                       @NonNull NotificationManagerCompat notificationManager) {
        this.notificationFactory = notificationFactory;
        this.pushMessage = pushMessage;
        this.notificationManager = notificationManager;
    }

    @NonNull
    @Override
    protected VerificationOutput prepare(@NonNull Action action, @NonNull Context context) throws VerificationException {
        // The system-level check runs first. Each refusal carries its own message, so logs show
        // which setting blocked the notification.
        if (!notificationManager.areNotificationsEnabled()) {
            throw new VerificationException("notifications are disabled in system");
        }

        if (!isAppNotificationsEnabled(context)) {
            throw new VerificationException("notifications are disabled in app");
        }

        return notificationFactory.createEntity(pushMessage);
    }

    private boolean isAppNotificationsEnabled(Context context) {
        // When the preference is unset, the default comes from a string resource.
        // Boolean.parseBoolean treats anything other than "true", compared ignoring case, as
        // false, so a malformed default means disabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.push_messaging_user_enable_notifications_key),
                Boolean.parseBoolean(context.getString(R.string.push_messaging_user_enable_notifications_default))
        );
    }

    @Override
    protected void performWith(@NonNull VerificationOutput verificationOutput, @NonNull Action action, @NonNull Context context) {
        Notification notification = notificationFactory.buildNotification(verificationOutput, action);
        // The message id is the tag and the id is fixed. Reposting the same message replaces its
        // earlier notification, while messages with different ids stay side by side.
        notificationManager.notify(pushMessage.getId(), NOTIFICATION_PUSH, notification);
    }

    // ------------------------------------------------------------
    // Implementation

    private static final int NOTIFICATION_PUSH = 1025;

    /**
     * All push messages are notification based.
     */
    @Override
    public boolean isNotificationBased() {
        return true;
    }
}
