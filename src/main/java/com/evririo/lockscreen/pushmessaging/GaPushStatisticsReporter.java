/*
 * Turns push-notification lifecycle events into banner-action records on a BannerStatsSink, all
 * under the same "pushnotifications action" category. Each public report method picks an event
 * name, fills the id, source, interaction and label slots, and then hands off to logPushEvent. The
 * error variants first reduce the exception to its root-cause message through describeError.
 */
package com.evririo.lockscreen.pushmessaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.pushmessaging.actions.ActionType;
import com.evririo.lockscreen.pushmessaging.interaction.InteractionType;
import com.evririo.lockscreen.statistics.BannerStatsSink;
import com.evririo.lockscreen.statistics.GA;

class GaPushStatisticsReporter implements PushStatisticsReporter {

    @NonNull
    private final BannerStatsSink statistics;

    GaPushStatisticsReporter(@NonNull BannerStatsSink statistics) {
        this.statistics = statistics;
    }

    @Override
    public void reportRetrievalError(@Nullable String id, @Nullable ActionType action, @Nullable InteractionType interactionType, @NonNull Exception e) {
        // Action and interaction may be null here, so each is converted to text only when present
        // and is otherwise passed on as null.
        final String label = describeError(e);
        logPushEvent("retrieval error", id,
                action == null ? null : action.toString(),
                interactionType != null ? interactionType.toString() : null, label);
    }

    @Override
    public void reportImpression(@NonNull String id, @NonNull InteractionType interaction) {
        logPushEvent("impression", id, null, interaction.toString(), null);
    }

    @Override
    public void reportClear(@NonNull String id, @NonNull InteractionType interaction) {
        final String label = "dismissed by user";
        logPushEvent("clear", id, null, interaction.toString(), label);
    }

    @Override
    public void reportDisplayError(@NonNull String id, @NonNull InteractionType interaction, @NonNull Exception e) {
        final String label = describeError(e);
        logPushEvent("display error", id, null, interaction.toString(), label);
    }

    @Override
    public void reportClick(@NonNull String id, @NonNull ActionType action) {
        // The action's text goes into the interaction slot, and the source and label stay null.
        logPushEvent("click", id, null, action.toString(), null);
    }

    @Override
    public void reportActionCancelled(@NonNull String id, @NonNull ActionType action, @NonNull Exception e) {
        logClickError("cancelled", id, action, e);
    }

    @Override
    public void reportActionFailure(@NonNull String id, @NonNull ActionType action, @NonNull Exception e) {
        logClickError("failure", id, action, e);
    }

    /**
     * Cancellation and failure share the "click error" event and differ only by the reason, which
     * lands in the source slot. For example, reportActionFailure records event "click error" with
     * source "failure".
     */
    private void logClickError(String reason, String id, @NonNull ActionType action, @NonNull Exception e) {
        final String error = describeError(e);
        logPushEvent("click error", id, reason, action.toString(), error);
    }

    /**
     * Uses the root cause's message rather than the outer exception's, passed through GA.urlEncode
     * before it becomes a label.
     */
    @NonNull
    private static String describeError(@NonNull Exception e) {
        return GA.urlEncode(GA.getRootCauseMessage(e));
    }

    /**
     * Every report ends here, and a null source, interaction or label is forwarded as null. The
     * trailing true and false arguments are the same for every event.
     */
    private void logPushEvent(String event, String id, String source, String interaction, String label) {
        final String pushEvent = "pushnotifications action";
        statistics.trackBannerAction(pushEvent, event, id, source, interaction, label, true, false);
    }
}
