package com.evririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import com.evririo.lockscreen.manager.OreoSystemEventsReceiver;

import com.evririo.lockscreen.go.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's start, the lock screen that a screen-off brings, its dimming, and the slide that unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class LockCycleTest {

    @Test
    public void startListensForTheScreenAndLaunchesTheLockScreen() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();

        boolean listening = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            listening |= w.broadcastReceiver instanceof ScreenBroadCastReciever && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue("ManagerService registers the screen receiver", listening);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LockerActivity.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.targetActivity);
    }

    @Test
    public void screenOffShowsTheLockScreen() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();

        SystemEvents.screenOff(app);

        Intent started = SystemEvents.nextStarted(app, LockerActivity.class);
        assertNotNull("the lock screen is started", started);
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class, started).setup().get();
        SystemEvents.idle();
        assertTrue(locker.findViewById(R.id.surface_view).isShown());
        assertFalse(locker.isFinishing());
    }

    @Test
    public void slidingUpUnlocks() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();
        SystemEvents.screenOff(app);
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class,
                SystemEvents.nextStarted(app, LockerActivity.class)).setup().get();
        SystemEvents.idle();

        SystemEvents.swipeUp(locker.findViewById(R.id.main_layout));

        assertTrue(locker.isFinishing());
    }

    @Test
    public void stoppedLockScreenKeepsTheSystemEventsAlarmArmedWhileEnabled() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();
        SystemEvents.screenOff(app);
        Robolectric.buildActivity(LockerActivity.class, SystemEvents.nextStarted(app, LockerActivity.class))
                .setup().pause().stop();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("the lock screen's stop arms the alarm", alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

        Intent fired = new Intent("com.evririo.lockscreen.actions.SYSTEM_EVENTS").setClass(app, OreoSystemEventsReceiver.class);
        app.sendBroadcast(fired);
        SystemEvents.idle();
        assertEquals("each alarm sets the next, once", 1, alarms.getScheduledAlarms().size());

        Application.getInstance().setLockerEnabled(ActivationMode.DISABLED, Application.From.SETTINGS, false);
        app.sendBroadcast(fired);
        SystemEvents.idle();
        assertTrue("a disabled lock screen stops the alarm", alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void lockScreenDimsAfterTheSetTimeFromEachShowAndATouchLightsIt() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();
        SystemEvents.screenOff(app);
        ActivityController<LockerActivity> lockScreen = Robolectric.buildActivity(LockerActivity.class,
                SystemEvents.nextStarted(app, LockerActivity.class)).setup();
        Window window = lockScreen.get().getWindow();

        idleSeconds(29);
        assertNotEquals(0f, window.getAttributes().screenBrightness, 0f);
        idleSeconds(2);
        assertEquals("dimmed after the 30 s default", 0f, window.getAttributes().screenBrightness, 0f);
        long now = SystemClock.uptimeMillis();
        window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNotEquals("a touch lights it", 0f, window.getAttributes().screenBrightness, 0f);

        // The screen goes off for a while and on again: the time counts from the lock screen's show.
        lockScreen.pause();
        idleSeconds(45);
        assertNotEquals("a paused lock screen does not dim", 0f, window.getAttributes().screenBrightness, 0f);
        lockScreen.resume();
        idleSeconds(29);
        assertNotEquals(0f, window.getAttributes().screenBrightness, 0f);
        idleSeconds(2);
        assertEquals(0f, window.getAttributes().screenBrightness, 0f);
    }

    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
