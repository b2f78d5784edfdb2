/*
 * IntentService that receives the click and dismiss intents that its own static helpers put on
 * notifications. createActionIntent stores the parcelable Action in an extra and targets this
 * service with an action string. onHandleIntent runs on the worker thread, reads both back, and
 * passes clicks to handleClick and dismisses to handleDismiss on a NotificationActionHandler
 * created in onCreate.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;

import java.util.Random;

/**
 * Service to handle notification click and dismiss actions (by corresponding intents).
 */
public class NotificationInteractionService extends IntentService {
    private static final String TAG = NotificationInteractionService.class.getSimpleName();

    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent reaches
     * onHandleIntent.
     */
    private NotificationActionHandler interactionHandler;

    public NotificationInteractionService() {
        super(TAG);
    }

    @NonNull
    public static PendingIntent getClickIntent(@NonNull Context context, @NonNull Action<?> action) {
        return createActionIntent(context, action, ACTION_CLICKED);
    }

    @NonNull
    public static PendingIntent getDismissIntent(@NonNull Context context, @NonNull Action<?> action) {
        return createActionIntent(context, action, ACTION_DISMISSED);
    }

    @NonNull
    private static PendingIntent createActionIntent(Context context, Action<?> action, String dismissedAction) {
        final Intent intent = new Intent(dismissedAction);
        intent.putExtra(EXTRA_ACTION, action);
        intent.setClass(context, NotificationInteractionService.class);
        // The random request code makes PendingIntents for different notifications differ even
        // though their Intents are otherwise equal. This keeps one notification from receiving
        // another's action extra.
        return PendingIntent.getService(context, new Random().nextInt(), intent, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is given the application context rather than the service itself.
        interactionHandler = InteractionFactory.createActionHandler(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent, or one without an action string, falls through to the log at the end and
        // is otherwise ignored.
        if (intent != null) {
            final String userAction = intent.getAction();
            if (userAction != null) {
                final Action<?> action = intent.getParcelableExtra(EXTRA_ACTION);
                // A missing action extra is logged as an error and ends handling, so nothing is
                // executed or reported.
                if (action == null) {
                    Logger.e(TAG, "onHandleIntent - no action: " + intent);
                    return;
                }
                Logger.logFormatted(TAG, "onHandleIntent: userAction=%s, action=%s", userAction, action);

                // The switch compares strings with equals. The constants are compile-time
                // constants, which is why they are allowed as case labels.
                switch (userAction) {
                    case ACTION_CLICKED:
                        interactionHandler.handleClick(action);
                        break;
                    case ACTION_DISMISSED:
                        interactionHandler.handleDismiss(action);
                        break;
                    default:
                        // Any other action string fails the assertion and is then ignored.
                        Assert.assertTrue("onHandleIntent - unexpected userAction: " + intent, false);
                        break;
                }
                return;
            }
        }
        Logger.i(TAG, "onHandleIntent - unexpected intent: " + intent);
    }

    /**
     * These strings must match between createActionIntent and the switch above. Changing one side
     * alone would send intents to the default branch or lose the action extra.
     */
    private static final String ACTION_CLICKED = "com.evririo.lockscreen.go.pushmessaging.interaction.ACTION_CLICKED";
    private static final String EXTRA_ACTION = "com.evririo.lockscreen.pushmessaging.interaction.EXTRA_ACTION";
    private static final String ACTION_DISMISSED = "com.evririo.lockscreen.go.pushmessaging.interaction.ACTION_DISMISSED";
}
