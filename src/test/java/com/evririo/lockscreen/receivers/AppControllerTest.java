package com.evririo.lockscreen.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The public API: other apps switch the lock screen on and off and ask its state; each request is
 * answered with a STATUS_RESPONSE broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    private final Application app = Application.getInstance();
    private final List<Boolean> replies = new ArrayList<>();

    private void send(String action) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getBooleanExtra("STATUS", !app.isLockerEnabled()));
                context.unregisterReceiver(this);
            }
        }, new IntentFilter("com.evririo.lockscreen.STATUS_RESPONSE"));
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disableEnableAndStatus() {
        send("com.evririo.lockscreen.DISABLE");
        assertEquals(ActivationMode.DISABLED, app.getActivationMode());

        send("com.evririo.lockscreen.STATUS_REQUEST");
        assertEquals(ActivationMode.DISABLED, app.getActivationMode());

        send("com.evririo.lockscreen.ENABLE");
        assertEquals(ActivationMode.ACTIVE, app.getActivationMode());
        assertEquals("[false, false, true]", replies.toString());
    }

    @Test
    public void forceDisableWinsOverEnable() {
        send("com.evririo.lockscreen.DISABLE");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("force_disable", true).commit();

        send("com.evririo.lockscreen.ENABLE");
        assertFalse(app.isLockerEnabled());
        assertEquals("[false, false]", replies.toString());
        assertTrue(app.getActivationMode() == ActivationMode.DISABLED);
    }
}
