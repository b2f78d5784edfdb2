package com.evririo.lockscreen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call that rings over the lock screen brings the lock screen back when it ends (a class of its
 * own: the call listener is a process singleton).
 */
@RunWith(RobolectricTestRunner.class)
public class CallStateListenerTest {

    @Test
    public void aCallOverTheLockScreenBringsItBackWhenItEnds() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();
        SystemEvents.screenOff(app);
        Robolectric.buildActivity(LockerActivity.class, SystemEvents.nextStarted(app, LockerActivity.class)).setup();
        SystemEvents.idle();

        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(SystemEvents.nextStarted(app, LockerActivity.class));

        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull("the call ended", SystemEvents.nextStarted(app, LockerActivity.class));
    }
}
