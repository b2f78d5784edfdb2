/*
 * Hands out a fixed, ordered list of notifications one at a time, each paired with a PriorityInfo
 * giving its 1-based rank, the list size, the maximum count and the screen state. The constructor
 * copies the source list and builds one PriorityInfo per entry. next and remove drop the head of
 * both lists together, so they stay the same length, which verifyState asserts. PriorityInfo can
 * be stored as JSON with marshall and restored with demarshall.
 */
package com.evririo.lockscreen.notifications;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Session implements Iterator {

    public static class PriorityInfo implements KeepClass {

        private static final String TAG = PriorityInfo.class.getSimpleName();
        private static final Gson GSON = new Gson();

        public final int priority;
        public final int totalEligible;
        public final int maxNotifications;
        /**
         * Stored inverted: 0 means the screen was off and 1 means it was on.
         */
        public final int isScreenOff;

        public PriorityInfo(final int priority, final int totalEligible, final int maxNotifications, final boolean isScreenOff) {
            this.priority = priority;
            this.totalEligible = totalEligible;
            this.maxNotifications = maxNotifications;
            // true is stored as 0 and false as 1. demarshall maps 0 back to true, so a
            // marshall/demarshall round trip keeps the flag.
            this.isScreenOff = isScreenOff ? 0 : 1;
        }

        public String getPriorityForReport() {
            // For example, priority 3 gives "D3_".
            return "D" + priority + "_";
        }

        @Override
        public String toString() {
            return "priority=" + priority +
                    ", totalEligible=" + totalEligible +
                    ", maxNotifications=" + maxNotifications +
                    ", isScreenOff=" + isScreenOff;
        }

        public String marshall() {
            // Gson writes the four public int fields and skips the static TAG and GSON, giving
            // JSON such as {"priority":1,"totalEligible":3,"maxNotifications":2,"isScreenOff":0}.
            return GSON.toJson(this);
        }

        /**
         * Returns null, after logging, when the JSON cannot be parsed as string-to-integer pairs,
         * parses to null, or lacks any of the four keys. An isScreenOff of 0 becomes true and any
         * other number becomes false.
         */
        public static PriorityInfo demarshall(final String json) {
            final Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            Map<String, Integer> map;
            try {
                map = new Gson().fromJson(json, type);
            } catch (JsonParseException e) {
                map = null;
                Log.i(TAG, "demarshall failed: json=" + json, e);
            }
            if (map != null) {
                final Integer priority = map.get("priority");
                final Integer totalEligible = map.get("totalEligible");
                final Integer maxNotifications = map.get("maxNotifications");
                final Integer isScreenOff = map.get("isScreenOff");
                for (Integer i : Arrays.asList(priority, totalEligible, maxNotifications, isScreenOff)) {
                    if (i != null) {
                        continue;
                    }
                    Log.i(TAG, "demarshall failed - empty field: json=" + json);
                    return null;
                }
                // a stored 0 stands for "screen off"
                return new PriorityInfo(priority, totalEligible, maxNotifications, isScreenOff == 0);
            } else {
                Log.i(TAG, "demarshall failed - no object: json=" + json);
                return null;
            }
        }

        @Override
        public int hashCode() {
            // hashCode and equals both ignore isScreenOff, so they stay consistent with each
            // other: two infos that differ only in screen state are equal.
            return Objects.hashCode(priority, totalEligible, maxNotifications);
        }

        @Override
        public boolean equals(final Object o) {
            if (o instanceof PriorityInfo) {
                final PriorityInfo other = (PriorityInfo) o;
                return priority == other.priority &&
                        totalEligible == other.totalEligible &&
                        maxNotifications == other.maxNotifications;
            }
            return false;
        }
    }

    private final List<AbsNotification> notifications;
    private final List<PriorityInfo> priorities;

    /**
     * Ranks follow list order: three notifications with a maximum of 2 get (1,3,2), (2,3,2) and
     * (3,3,2).
     */
    public Session(@NonNull final List<AbsNotification> source, final int maxNotifications, final boolean isScreenOff) {
        notifications = new ArrayList<>(source);
        final int size = source.size();
        priorities = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            priorities.add(new PriorityInfo(i + 1, size, maxNotifications, isScreenOff));
        }
        verifyState();
    }

    public Session() {
        // An empty session, for which hasNext is false from the start.
        this(Collections.<AbsNotification>emptyList(), 0, false);
    }

    private void verifyState() {
        Assert.assertTrue("must have identical state", priorities.size() == notifications.size());
    }

    @Override
    public boolean hasNext() {
        verifyState();
        return !priorities.isEmpty();
    }

    @Override
    public Object next() {
        final Pair<AbsNotification, PriorityInfo> result = peek();
        remove();
        return result;
    }

    public Pair<AbsNotification, PriorityInfo> peek() {
        // List.get(0) throws IndexOutOfBoundsException on an empty session, so check hasNext
        // first.
        return Pair.create(notifications.get(0), priorities.get(0));
    }

    @Override
    public void remove() {
        verifyState();
        // Removing from an empty session does nothing.
        if (notifications.size() > 0) {
            notifications.remove(0);
            priorities.remove(0);
        }
    }

}
