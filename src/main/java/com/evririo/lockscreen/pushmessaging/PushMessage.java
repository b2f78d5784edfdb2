/*
 * Holds one received push message with no setters: its id, how it is shown (interaction type,
 * non-visual indication, heads-up mediator), its title, body and image, and the action and target
 * URI to run when it is used. The id, interaction type, indication, mediator and action are
 * required, while the title, body, image URL and target URI may be null.
 */
package com.evririo.lockscreen.pushmessaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.pushmessaging.actions.ActionType;
import com.evririo.lockscreen.pushmessaging.interaction.InteractionType;
import com.evririo.lockscreen.pushmessaging.interaction.NotificationCustomizer;
import com.evririo.lockscreen.pushmessaging.interaction.NotificationMediator;

public class PushMessage {
    @NonNull
    private final InteractionType notification;
    @NonNull
    private final ActionType action;
    @NonNull
    private final String id;
    @Nullable
    private final String imageUrl;
    @Nullable
    private final String body;
    @Nullable
    private final String targetUri;
    @NonNull
    private final NotificationCustomizer nonVisualIndication;
    /**
     * Not final, but nothing in this class reassigns it after construction.
     */
    @NonNull
    private NotificationMediator headsUpNotificationMediator;
    @Nullable
    private final String title;

    /**
     * The parameter order differs from the field order. The id comes first, then the display data,
     * then the action and its target URI, so positional callers must follow this order.
     */
    public PushMessage(@NonNull String id, @NonNull InteractionType notification, @Nullable String title,
                       @Nullable String body, @Nullable String imageUrl,
                       @NonNull NotificationCustomizer nonVisualIndication, @NonNull NotificationMediator headsUpNotificationMediator,
                       @NonNull ActionType action, @Nullable String targetUri) {
        this.notification = notification;
        this.nonVisualIndication = nonVisualIndication;
        this.headsUpNotificationMediator = headsUpNotificationMediator;
        this.action = action;
        this.id = id;
        this.imageUrl = imageUrl;
        this.body = body;
        this.targetUri = targetUri;
        this.title = title;
    }

    @NonNull
    public InteractionType getNotification() {
        return notification;
    }

    @NonNull
    public ActionType getAction() {
        return action;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @Nullable
    public String getTargetUri() {
        return targetUri;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @NonNull
    public NotificationCustomizer getNonVisualIndication() {
        return nonVisualIndication;
    }

    @NonNull
    public NotificationMediator getHeadsUpNotificationMediator() {
        return headsUpNotificationMediator;
    }

    /**
     * Text for logs. Some labels differ from the field names: imageUrl prints as
     * notificationImageUrl, body as notificationBody and title as notificationTitle. A null
     * optional field prints as null inside quotes, for example notificationTitle='null'.
     */
    @Override
    public String toString() {
        return "{" +
                "notification=" + notification +
                ", action=" + action +
                ", id='" + id + '\'' +
                ", notificationImageUrl='" + imageUrl + '\'' +
                ", notificationBody='" + body + '\'' +
                ", targetUri='" + targetUri + '\'' +
                ", nonVisualIndication='" + nonVisualIndication + '\'' +
                ", headsUpNotificationMediator='" + headsUpNotificationMediator + '\'' +
                ", notificationTitle='" + title + '\'' +
                '}';
    }
}
