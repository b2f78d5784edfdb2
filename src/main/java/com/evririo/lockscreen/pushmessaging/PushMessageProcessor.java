package com.evririo.lockscreen.pushmessaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.pushmessaging.actions.ActionException;
import com.evririo.lockscreen.pushmessaging.actions.ActionType;
import com.evririo.lockscreen.pushmessaging.interaction.Interaction;
import com.evririo.lockscreen.pushmessaging.interaction.InteractionType;
import com.evririo.lockscreen.utils.Logger;

/**
 * Handles incoming message from {@link IncomingMessageService} and handles message's indication and interaction
 */
class PushMessageProcessor {
    private final static String TAG = PushMessageProcessor.class.getSimpleName();

    private final PushMessageComponents components;
    private final Context context;
    private final PushStatisticsReporter statusTracker;

    PushMessageProcessor(@NonNull PushMessageComponents components) {
        this.components = components;
        this.context = components.getContext();
        this.statusTracker = components.getStatusTracker();
    }

    /**
     * Processes {@link PushMessage} with indication and interaction and reports operation status to statistics reporter
     * @param pushMessage message to process
     */
    void processMessage(@NonNull PushMessage pushMessage) {
        Logger.debugFormat(TAG, "processMessage: pushMessage=%s", pushMessage);

        // Both are created outside the try blocks. Exceptions thrown while creating them reach the
        // caller unreported.
        final Action action = createAction(pushMessage);
        final Interaction interaction = createInteraction(pushMessage);
        // the action's output is resolved before the interaction is executed
        try {
            // If resolving the output fails, the interaction is never executed. Only an
            // action-cancelled report is sent.
            action.resolveOutput(context);
            try {
                interaction.execute(action, this.context);
                // An impression is counted only after a successful execute, and only for
                // notification-based interactions.
                if(interaction.isNotificationBased()) {
                    statusTracker.reportImpression(pushMessage.getId(), pushMessage.getNotification());
                }
            } catch (VerificationException | ActionException e) {
                // Failures inside the interaction are reported as display errors, separately from
                // action failures.
                onInteractionFailure(pushMessage, e);
            }
        } catch (VerificationException e) {
            onActionFailure(pushMessage, e);
        }
    }

    /**
     * Method which should be called if executing the interaction of {@link PushMessage} failed
     * @param pushMessage message where failure happened
     * @param e exception
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void onInteractionFailure(@NonNull PushMessage pushMessage, @NonNull Exception e) {
        Logger.warn(TAG, "processMessage - failure from interaction: pushMessage=" + pushMessage, e);
        statusTracker.reportDisplayError(pushMessage.getId(), pushMessage.getNotification(), e);
    }

    /**
     * Method which should be called if any exception happened during setting up action of {@link PushMessage}
     * @param pushMessage message where failure happened
     * @param e exception
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void onActionFailure(@NonNull PushMessage pushMessage, @NonNull VerificationException e) {
        Logger.warn(TAG, "processMessage - failure from action: pushMessage=" + pushMessage, e);
        statusTracker.reportActionCancelled(pushMessage.getId(), pushMessage.getAction(), e);
    }

    @NonNull
    private Interaction createInteraction(@NonNull PushMessage pushMessage) {
        return pushMessage.getNotification().createInteraction(pushMessage, components);
    }

    @NonNull
    private Action createAction(@NonNull PushMessage pushMessage) {
        return pushMessage.getAction().createAction(pushMessage, context);
    }


    /**
     * Method which should be called if converting an incoming payload into {@link PushMessage} failed
     * @param messageId message id of which issue happened
     * @param actionType action type of the failed message
     * @param interactionType interaction type of the failed message
     * @param e exception
     */
    void onMessageFailure(@Nullable String messageId, @Nullable ActionType actionType,
                          @Nullable InteractionType interactionType, @NonNull Exception e) {
        statusTracker.reportRetrievalError(messageId, actionType, interactionType, e);
    }
}
