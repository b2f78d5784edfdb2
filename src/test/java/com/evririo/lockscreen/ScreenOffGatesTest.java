package com.evririo.lockscreen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evririo.lockscreen.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What keeps ScreenBroadCastReciever from locking on a screen-off. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffGatesTest {

    @Test
    public void noLockDuringACall() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        SystemEvents.screenOff(app);

        assertNull(SystemEvents.nextStarted(app, LockerActivity.class));
    }

    @Test
    public void noLockWhileTheLockScreenIsTurnedOff() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.setting_enable_lockscreen_pref_key), false).commit();

        SystemEvents.screenOff(app);

        assertNull(SystemEvents.nextStarted(app, LockerActivity.class));
    }

    @Test
    public void noLockWhileAnAlarmRingsAndLockAgainOnceDismissed() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();

        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        SystemEvents.screenOff(app);
        assertNull("the alarm is ringing", SystemEvents.nextStarted(app, LockerActivity.class));

        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_DISMISS"));
        SystemEvents.screenOff(app);
        assertNotNull("the alarm was dismissed", SystemEvents.nextStarted(app, LockerActivity.class));
    }
}
