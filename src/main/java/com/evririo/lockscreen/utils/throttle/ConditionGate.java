package com.evririo.lockscreen.utils.throttle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks multiple conditions, and notifies a set of callbacks (if any condition was
 * unmet when added) or immediately when all conditions are met. WARNING: While it is safe
 * to add conditions to the gate after construction, it's up to the user to ensure that this is
 * done before any user actions, or race conditions can occur.
 */
public class ConditionGate {
    /**
     * Listeners are held weakly: one with no other strong reference can be collected and is then
     * never notified, so callers must keep their own reference.
     */
    private final List<WeakReference<ConditionListener>> callbacks = new ArrayList<WeakReference<ConditionListener>>();
    private final List<Condition> conditions;

    /**
     * Callback that is called when the condition is matched.
     */
    public interface ConditionListener {
        /**
         * Called when all conditions of the gate are met.
         * @param who the ConditionGate that spawned the notification
         */
        void onMet(@NonNull final ConditionGate who);
    }

    /**
     * Checkable that can be monitored by a {@link com.evririo.lockscreen.utils.throttle.ConditionGate}
     */
    public static class Condition {
        @Nullable
        private ConditionGate owner;
        private boolean satisfied;

        public Condition(final boolean isSatisfied) {
            this.satisfied = isSatisfied;
        }

        /**
         * A condition has one owner; binding it to a second gate replaces the owner, and only that
         * gate is rechecked on later changes.
         */
        private void setOwner(final ConditionGate owner) {
            this.owner = owner;
        }

        public boolean isSatisfied() {
            return satisfied;
        }

        /**
         * Set the satisfied state of this check
         * @param isSatisfied   True iff the condition is met, or is no longer required.
         */
        public void setSatisfied(final boolean isSatisfied) {
            satisfied = isSatisfied;
            notifyOwner();
        }

        /**
         * Only becoming satisfied triggers a check; becoming unsatisfied notifies no one. Setting
         * true again while already true rechecks the gate.
         */
        private void notifyOwner() {
            if(satisfied && owner != null) {
                owner.checkConditions();
            }
        }
    }

    /**
     * Pattern to add a listener to an unmet condition.
     */
    public static class SatisfiedCondition extends Condition implements ConditionListener {
        /** Always starts unmet */
        public SatisfiedCondition() {
            // Registering this as a listener on another gate makes that gate's being met satisfy
            // this condition, which chains gates.
            super(false);
        }

        @Override
        public void onMet(@NonNull ConditionGate who) {
            setSatisfied(true);
        }
    }

    /**
     * Create a gate that has multiple conditions and multiple listeners.
     *
     * @param listeners
     * @param conditions
     * @param <T>   actual type of the condition.
     */
    public <T extends Condition> ConditionGate(final List<ConditionListener> listeners, final List<T> conditions) {
        for (final ConditionListener listener : listeners) {
            callbacks.add(new WeakReference<ConditionListener>(listener));
        }

        this.conditions = new ArrayList<Condition>();
        for (final T condition : conditions) {
            bindCondition(condition);
        }

        // If every condition is already met, including when there are none, the listeners passed
        // in are notified here during construction and then dropped.
        checkConditions();
    }

    /**
     * Create a gate that has multiple conditions, but no listeners.
     *
     * @param conditions
     * @param <T>   actual type of the condition.
     */
    public <T extends Condition> ConditionGate(List<T> conditions) {
        this(Collections.<ConditionListener>emptyList(), conditions);
    }

    /**
     * Create a gate that has one listener and multiple conditions.
     *
     * @param listener
     * @param conditions
     * @param <T>   actual type of the condition.
     */
    public <T extends Condition> ConditionGate(@NonNull final ConditionListener listener, final List<T> conditions) {
        this(Collections.singletonList(listener), conditions);
    }

    /**
     * Create a gate that has no conditions and no listeners.
     */
    public ConditionGate() {
        // With no conditions the gate is always met, so every addListener calls back immediately.
        this(Collections.<Condition>emptyList());
    }

    /**
     * Create a gate has that one condition but no listeners.
     *
     * @param condition
     * @param <T>   actual type of the condition.
     */
    public <T extends Condition> ConditionGate(T condition) {
        this(Collections.singletonList(condition));
    }

    /**
     * Add more conditions
     *
     * @param condition
     */
    public void addCondition(final Condition condition) {
        bindCondition(condition);
        // Adding an already satisfied condition can complete the gate and notify listeners at
        // once.
        checkConditions();
    }

    private void bindCondition(final Condition condition) {
        condition.setOwner(this);
        conditions.add(condition);
    }

    /**
     * Add a callback, if the conditions are already met, or add a listener for the condition.
     *
     * @param callback
     */
    public void addListener(@NonNull final ConditionListener callback) {
        // A listener added while the gate is met is called now and never stored. Otherwise it is
        // stored and fired once, the next time a check finds all conditions met.
        if(checkConditions()) {
            callback.onMet(this);
        } else {
            callbacks.add(new WeakReference<ConditionListener>(callback));
        }
    }

    private void notifyListeners() {
        // Works on a snapshot. Callbacks added during onMet get new references, so removeAll(old)
        // leaves them for the next time the gate is met.
        final List<WeakReference<ConditionListener>> old = new ArrayList<WeakReference<ConditionListener>>(callbacks);
        // LinkedHashSet keeps registration order for the calls.
        final Set<ConditionListener> toNotify = new LinkedHashSet<ConditionListener>();    // Set to dedupe referents.

        // Copy callbacks to a set to dedupe (The incoming callback might be in callbacks)
        for (final WeakReference<ConditionListener> ref : old) {
            final ConditionListener callback = ref.get();
            if (callback != null) {
                toNotify.add(callback);
            }
        }

        for (final ConditionListener cb : toNotify) {
            cb.onMet(this);
        }

        // Listeners are one-shot, and references whose listener was collected are dropped here
        // too.
        callbacks.removeAll(old);
    }

    /**
     * Poll the conditions, and if they are met, notify all callbacks.
     * @return true iff the conditions are met.
     */
    private boolean checkConditions() {
        boolean allok = true;
        // Clone, because we don't control accessor order...
        for (final Condition condition : new ArrayList<Condition>(this.conditions)) {
            allok &= condition.isSatisfied();
            if (!allok) {
                break;
            }
        }

        // Every check that finds all conditions met notifies. Listeners are cleared afterwards, so
        // a repeated check does not call them twice.
        if(allok) {
            notifyListeners();
        }

        return allok;
    }

}
