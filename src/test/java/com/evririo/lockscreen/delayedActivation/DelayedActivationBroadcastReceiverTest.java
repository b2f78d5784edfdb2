package com.evririo.lockscreen.delayedActivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.SuspendedModeActivity;
import com.evririo.lockscreen.cache.IntegerSettings;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A suspended app turns the lock screen on by itself: the suspended screen sets an alarm, and the
 * alarm activates the locker, as many times as the server's settings allow.
 */
@RunWith(RobolectricTestRunner.class)
public class DelayedActivationBroadcastReceiverTest {

    private final Application app = Application.getInstance();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);

    @Before
    public void serverSettings() {
        IntegerSettings settings = app.getSettings().bitmapCache;
        settings.delayActivationNumberOfIterations.set(1);
        settings.delayActivationMinutesTillFirstActivation.set(30);
        settings.delayActivationMinutesBetweenSuccessiveActivations.set(60);
    }

    /** Shows the suspended screen; returns the activation alarm it set, or null. */
    private ShadowAlarmManager.ScheduledAlarm showSuspendedScreen() {
        Robolectric.buildActivity(SuspendedModeActivity.class).setup();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && DelayedActivationBroadcastReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void suspendedBecomesActiveWhenTheAlarmFires() {
        app.setLockerEnabled(ActivationMode.SUSPENDED, Application.From.SUSPENDED_MODE, false);
        long before = SystemClock.elapsedRealtime();
        ShadowAlarmManager.ScheduledAlarm alarm = showSuspendedScreen();
        assertNotNull(alarm);
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue(delay >= TimeUnit.MINUTES.toMillis(30) && delay < TimeUnit.MINUTES.toMillis(31));

        fire(alarm);
        assertEquals(ActivationMode.ACTIVE, app.getActivationMode());

        // the only activation allowed has been used
        app.setLockerEnabled(ActivationMode.SUSPENDED, Application.From.SUSPENDED_MODE, false);
        alarmManager.cancelAll();
        assertNull(showSuspendedScreen());
    }

    @Test
    public void lockerTurnedOffByTheUserStaysOff() {
        app.setLockerEnabled(ActivationMode.SUSPENDED, Application.From.SUSPENDED_MODE, false);
        ShadowAlarmManager.ScheduledAlarm alarm = showSuspendedScreen();
        app.setLockerEnabled(ActivationMode.DISABLED, Application.From.SETTINGS, false);

        fire(alarm);
        assertEquals(ActivationMode.DISABLED, app.getActivationMode());
    }
}
