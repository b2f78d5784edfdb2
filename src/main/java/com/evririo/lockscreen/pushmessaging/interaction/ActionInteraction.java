/*
 * Wraps an ActionExecutor as an Interaction that runs the pushed action at once, with no
 * status-bar notification. execute ignores its Context argument and only forwards the action to
 * the executor, and isNotificationBased reports false so callers treat it as non-notification.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.pushmessaging.actions.ActionExecutor;

/**
 * Represents pure actions (without any information pushed to be displayed anywhere)
 */
class ActionInteraction implements Interaction {
    private final ActionExecutor actionDispatcher;

    ActionInteraction(@NonNull ActionExecutor actionDispatcher) {
        this.actionDispatcher = actionDispatcher;
    }

    @Override
    public void execute(@NonNull Action action, @NonNull Context context) {
        actionDispatcher.execute(action);
    }

    @Override
    public boolean isNotificationBased() {
        return false;
    }
}
