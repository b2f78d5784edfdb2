package com.evririo.lockscreen.statistics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evririo.lockscreen.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Another app reports an event through the report broadcast; it is stored with the user actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsReceiverTest {

    @Test
    public void reportBroadcastIsStoredAsUserAction() throws InterruptedException {
        Application app = Application.getInstance();
        app.sendBroadcast(new Intent("com.evririo.lockscreen.report.action")
                .putExtra("category_key", "Partner")
                .putExtra("event_key", "opened")
                .putExtra("package_name", "com.example.partner")
                .putExtra("fourth_level_value", "four")
                .putExtra("fifth_level_value", "five")
                .putExtra("seventh_level_value", "seven"));
        shadowOf(Looper.getMainLooper()).idle();

        long deadline = System.currentTimeMillis() + 10000;
        while (!UserActionStore.getInstance().getEvents().matches(
                "(?s).*Partner:opened:com\\.example\\.partner:four:five:[^:,]+:seven.*")) {
            if (System.currentTimeMillis() > deadline) {
                fail("not stored: " + UserActionStore.getInstance().getEvents());
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void anEventAddedAfterAFullStoreWasSentIsKept() throws InterruptedException {
        final UserActionStore store = UserActionStore.getInstance();
        for (int i = 0; i < 1000; i++) {    // the store's limit is 500 or 1000
            store.addEvent("old" + i);
            assertTrue(stored(store, "old" + i));
        }
        store.flushEvents();
        store.addEvent("new");
        assertTrue(store.getEvents(), stored(store, "new"));
    }

    /** Whether the event is among the stored ones within a few seconds. */
    private static boolean stored(UserActionStore store, String event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!(store.getEvents() + ",").contains(event + ",")) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(1);
        }
        return true;
    }
}
