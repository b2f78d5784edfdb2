package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.support.annotation.NonNull;

/**
 * Allows to tune settings for {@link Notification.Builder notification builder} on the go.
 */
public interface NotificationCustomizer {

    /**
     * Updates native notification builder according to this strategy
     *
     * @param builder builder of a native notification to tune
     */
    void apply(@NonNull Notification.Builder builder);

}
