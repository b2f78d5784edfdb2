package com.evririo.lockscreen.pushmessaging.interaction;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.pushmessaging.actions.ActionException;

/**
 * Definition of push notification interaction.
 */
public interface Interaction {
    /**
     * Indicate whether the user interacts via statusbar notification.
     */
    boolean isNotificationBased();

    /**
     * Execute some specific with Push message action in assumption that action is related to the message.
     * @throws VerificationException if something went wrong in notification interaction pipeline.
     * @throws ActionException if something went wrong with execute action portion.
     */
    void execute(@NonNull Action action, @NonNull Context context) throws VerificationException, ActionException;
}
