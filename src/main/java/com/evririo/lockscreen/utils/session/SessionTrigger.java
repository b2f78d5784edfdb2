package com.evririo.lockscreen.utils.session;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.throttle.ConditionGate;

import java.util.Arrays;

/**
 * Run an event when both conditions are satisfied.
 */
public class SessionTrigger {

    private final ConditionGate chain;
    private final ConditionGate.Condition first;
    private final ConditionGate.Condition second;
    private final Runnable action;
    /**
     * Kept in a field because the gate holds listeners weakly; this keeps it alive as long as the
     * trigger.
     */
    private ConditionGate.ConditionListener listener = new ConditionGate.ConditionListener() {
        @Override
        public void onMet(@NonNull ConditionGate who) {
            action.run();
            // The action runs once each time both conditions become satisfied again.
            resetSessions();
        }
    };

    /**
     * Construct the SessionTrigger. Sessions should start false as they will be enabled when satisfied.
     * @param first the first session
     * @param second the second session
     * @param action the action to trigger when both sessions are satisfied
     */
    public SessionTrigger(@NonNull Runnable action, @NonNull ConditionGate.Condition first, @NonNull ConditionGate.Condition second) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.chain = new ConditionGate(listener, Arrays.asList(first, second));
    }

    private void resetSessions() {
        // Cleared before re-adding the listener. Otherwise addListener would find the gate met and
        // run the action again straight away.
        first.setSatisfied(false);
        second.setSatisfied(false);
        chain.addListener(listener);
    }


}
