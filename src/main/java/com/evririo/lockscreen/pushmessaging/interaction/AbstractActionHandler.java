package com.evririo.lockscreen.pushmessaging.interaction;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.pushmessaging.actions.ActionException;

/**
 * Common performer of actions.
 * <p/>
 * Consists of the following steps:
 * <ol>
 *     <li>{@link #prepare} to adjust and check if action can be handled at all</li>
 *     <li><code>performWith(...)</code> to actually execute the action</li>
 * </ol>
 */
abstract class AbstractActionHandler<VerificationOutput> implements Interaction {

    /**
     * Final so subclasses keep the order: prepare always runs first, and if it throws
     * VerificationException, performWith is never called.
     */
    @Override
    public final void execute(@NonNull final Action action, @NonNull final Context context) throws VerificationException, ActionException {
        final VerificationOutput verifiedContent = prepare(action, context);
        performWith(verifiedContent, action, context);
    }

    /**
     * Must return non-null output, which is passed unchanged to performWith as verifiedContent.
     */
    @NonNull
    protected abstract VerificationOutput prepare(@NonNull final Action action, @NonNull Context context) throws VerificationException;

    protected abstract void performWith(@NonNull VerificationOutput verifiedContent, @NonNull Action action, @NonNull Context context);

}
