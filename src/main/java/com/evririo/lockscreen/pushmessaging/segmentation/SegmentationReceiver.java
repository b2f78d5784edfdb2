/*
 * Listens for advertising-id, config and tag-change broadcasts and reports removed segmentation
 * keys to a listener after a quiet period. Each matching intent is queued and restarts a
 * five-second delay on the shared scheduled executor. When the delay ends, the task takes all
 * queued intents, gathers the removed keys from every one, and calls the listener once on the
 * executor thread.
 */
package com.evririo.lockscreen.pushmessaging.segmentation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SegmentationReceiver extends BroadcastReceiver {

    private static final String TAG = SegmentationReceiver.class.getSimpleName();
    private static final List<String> watchedActions = Arrays.asList(
            "com.evririo.lockscreen.AID_WAS_CHANGED",
            "action_config_changed",
            "com.evririo.lockscreen.go.customization.ACTION_TAGS_CHANGED");

    private final ScheduledExecutorService executor;
    private final SegmentationListener listener;
    private ScheduledFuture<?> scheduledTask;
    private final List<Intent> pendingIntents = new ArrayList<>();

    @NonNull
    public static SegmentationReceiver register(@NonNull final Context context,
            @NonNull final SegmentationListener listener) {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : watchedActions) {
            intentFilter.addAction(action);
        }
        SegmentationReceiver segmentationReceiver =
                new SegmentationReceiver(listener, ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR);
        // The receiver stays registered with the given context until that context unregisters it.
        context.registerReceiver(
                segmentationReceiver,
                intentFilter);
        return segmentationReceiver;
    }


    SegmentationReceiver(SegmentationListener listener, ScheduledExecutorService executor) {
        this.listener = listener;
        this.executor = executor;
    }

    @Override
    public void onReceive(Context context, @Nullable final Intent intent) {
        if (intent != null && watchedActions.contains(intent.getAction())) {
            Logger.log(TAG, "onReceive: action=%s", intent.getAction());

            // cancel(false) drops a pending task but does not interrupt one already running. The
            // removed keys of all intents received since the last run reach the listener together.
            synchronized (pendingIntents) {
                pendingIntents.add(intent);
            }
            // Cancelling before rescheduling makes a burst of intents collapse into one run, five
            // seconds after the last arrival.
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
            }
            // We use scheduled task here to postpone execution in case we would have multiple similar
            // messages coming one by one.
            scheduledTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    List<Intent> intents;
                    synchronized (pendingIntents) {
                        intents = new ArrayList<>(pendingIntents);
                        pendingIntents.clear();
                    }
                    // A task whose cancel came too late may already have drained the queue, so a
                    // later task can find it empty and skip the call.
                    if (intents.isEmpty()) {
                        return;
                    }
                    // Intents without removed keys add nothing. For example, a tags change
                    // removing "a" followed by an advertising-id change within five seconds gives
                    // one call with ["a"].
                    List<String> removedKeys = new ArrayList<>();
                    for (Intent pending : intents) {
                        List<String> keys = SegmentationManager.getRemovedKeys(pending);
                        // Besides the empty-list case, getStringArrayListExtra can return null
                        // when the extra has an unexpected type.
                        if (keys != null) {
                            removedKeys.addAll(keys);
                        }
                    }
                    // The listener is called even when no keys were removed, so a plain config or
                    // advertising-id change still reaches it.
                    listener.onKeysRemoved(removedKeys);
                }
            }, 5L, TimeUnit.SECONDS);
        } else {
            // Null intents and actions outside the watched list are logged and ignored.
            Logger.e(TAG, "onReceive - unexpected intent: " + intent);
        }
    }
}
