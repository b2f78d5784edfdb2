/*
 * Records the stages of a push message's life: retrieval, impression, dismissal, display, click
 * and action outcome, each keyed by the message id and carrying the exception for error cases.
 */
package com.evririo.lockscreen.pushmessaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.pushmessaging.actions.ActionType;
import com.evririo.lockscreen.pushmessaging.interaction.InteractionType;

public interface PushStatisticsReporter {

    /**
     * The only report whose id, action and interaction type may all be null; the exception is
     * still required.
     */
    void reportRetrievalError(@Nullable String id, @Nullable ActionType action, @Nullable InteractionType interactionType, @NonNull Exception e);

    void reportImpression(@NonNull String id, @NonNull InteractionType interaction);

    void reportClear(@NonNull String id, @NonNull InteractionType interaction);

    void reportDisplayError(@NonNull String id, @NonNull InteractionType interaction, @NonNull Exception e);

    void reportClick(@NonNull String id, @NonNull ActionType action);

    void reportActionCancelled(@NonNull String id, @NonNull ActionType action, @NonNull Exception e);

    void reportActionFailure(@NonNull String id, @NonNull ActionType action, @NonNull Exception e);
}
