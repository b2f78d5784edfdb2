/*
 * Maps each kind of post-interaction action to a factory for its Action. createAction derives the
 * ReportingData from the push message and passes it, with the message and context, to the
 * constant's createActionInternal. That method picks the Action class and the message fields it
 * needs.
 */
package com.evririo.lockscreen.pushmessaging.actions;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.pushmessaging.PushMessage;
import com.evririo.lockscreen.pushmessaging.ReportingData;
import com.evririo.lockscreen.utils.KeepClass;
import com.google.common.base.Strings;

/**
 * Types of actions that can follow a push message interaction.
 */
public enum ActionType implements KeepClass {

    none {
        @NonNull
        @Override
        Action<?> createActionInternal(@NonNull ReportingData reportingData, @NonNull PushMessage pushMessage, @NonNull Context context) {
            return new ActionNoop(reportingData);
        }
    },
    launch_app {
        @NonNull
        @Override
        Action<?> createActionInternal(@NonNull ReportingData reportingData, @NonNull PushMessage pushMessage, @NonNull Context context) {
            String targetUri = pushMessage.getTargetUri();
            // An empty or missing target means the host app itself: a null target under context
            // package p yields an ActionLaunchApp for p.
            String packageName = Strings.isNullOrEmpty(targetUri) ? context.getPackageName() : targetUri;
            return new ActionLaunchApp(reportingData, packageName);
        }
    },
    launch_intent {
        @NonNull
        @Override
        Action<?> createActionInternal(@NonNull ReportingData reportingData, @NonNull PushMessage pushMessage, @NonNull Context context) {
            // The target URI is passed unchecked; ActionWithUrl validates it when the action is
            // resolved or executed.
            return new ActionLaunchIntent(reportingData, pushMessage.getTargetUri());
        }
    },
    sync {
        @NonNull
        @Override
        Action<?> createActionInternal(@NonNull ReportingData reportingData, @NonNull PushMessage pushMessage, @NonNull Context context) {
            // Only the reporting data is needed; the sync intent is built later from the context.
            return new ActionSync(reportingData);
        }
    };

    @NonNull
    abstract Action<?> createActionInternal(@NonNull ReportingData reportingData, @NonNull PushMessage pushMessage, @NonNull Context context);

    @NonNull
    public final Action<?> createAction(@NonNull PushMessage pushMessage, @NonNull Context context) {
        return createActionInternal(ReportingData.fromIncomingMessage(pushMessage), pushMessage, context);
    }
}
