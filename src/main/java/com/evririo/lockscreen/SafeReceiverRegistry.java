/*
 * Wraps Context receiver registration so that a receiver registered with a filter is registered at
 * most once until it is unregistered. A per-receiver AtomicBoolean in a shared ConcurrentHashMap
 * records whether it is currently registered. The process-wide singleton from getInstance must be
 * used for both calls, since unregistering only acts on receivers it tracked.
 */
package com.evririo.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evririo.lockscreen.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers and unregisters receivers at most once each and returns the intent given by registration.
 */
public class SafeReceiverRegistry {
    private static final String TAG = SafeReceiverRegistry.class.getSimpleName();
    private static final SafeReceiverRegistry INSTANCE = new SafeReceiverRegistry();

    /**
     * Entries hold true while registered; unregisterReceiverSafely removes the entry, so a later
     * register adds a fresh one.
     */
    private Map<BroadcastReceiver, AtomicBoolean> receiverFlags = new ConcurrentHashMap<>();

    private SafeReceiverRegistry() {
    }

    public static SafeReceiverRegistry getInstance() {
        return INSTANCE;
    }

    public Intent registerReceiverSafely(Context context, IntentFilter filter, BroadcastReceiver br) {
        Intent intent = null;
        if (br == null || context == null) {
            Logger.w(TAG, "registerReceiver Illegal argument: context: " + context + "; br: " + br);
        } else {
            // no filter: registered without tracking
            if (filter == null) {
                // Untracked: repeated calls register again, and unregisterReceiverSafely will not
                // unregister it.
                intent = context.registerReceiver(br, filter);
            }
            // register only if not registered yet
            else {
                AtomicBoolean isRegistered = receiverFlags.get(br);
                // compareAndSet lets only one caller flip a false flag to true, so two threads
                // cannot both register. If the flag is already true, neither branch runs and null
                // is returned.
                if (isRegistered != null && isRegistered.compareAndSet(false, true)) {
                    intent = context.registerReceiver(br, filter);
                    receiverFlags.put(br, isRegistered);
                } else if (!receiverFlags.containsKey(br)) {
                    intent = context.registerReceiver(br, filter);
                    receiverFlags.put(br, new AtomicBoolean(true));
                }
            }
        }
        return intent;
    }

    public void unregisterReceiverSafely(Context context, BroadcastReceiver br) {
        if (br == null || context == null) {
            Logger.w(TAG, "unregisterReceiver Illegal argument: context: " + context + "; br: " + br);
        } else {
            AtomicBoolean isRegistered = receiverFlags.get(br);
            // Receivers never registered through a filter, or already unregistered, are skipped
            // without calling unregisterReceiver.
            if (isRegistered != null && isRegistered.compareAndSet(true, false)) {
                context.unregisterReceiver(br);
                receiverFlags.remove(br);
            }
        }
    }
}
