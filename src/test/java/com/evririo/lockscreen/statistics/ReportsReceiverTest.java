package com.evririo.lockscreen.statistics;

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
}
