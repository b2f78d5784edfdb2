package com.evririo.lockscreen.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ui.DimmerHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen over the lock screen turns its window dark after the dim period without input; input
 * lights it again, and a paused screen does not dim.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDimmerTest {

    @Test
    public void windowDimsAfterThePeriodAndATouchLightsIt() {
        setDimPeriod("10");
        final Activity screen = Robolectric.buildActivity(DimmerHost.class).setup().get();

        idle(9);
        assertNotEquals(0f, brightness(screen), 0f);
        idle(2);
        assertEquals(0f, brightness(screen), 0f);

        final long now = SystemClock.uptimeMillis();
        final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        screen.getWindow().getDecorView().dispatchTouchEvent(down);
        down.recycle();
        assertNotEquals(0f, brightness(screen), 0f);
        idle(9);
        assertNotEquals("the period starts again at the touch", 0f, brightness(screen), 0f);
        idle(2);
        assertEquals(0f, brightness(screen), 0f);
    }

    @Test
    public void systemScreenTimeoutIsThePeriodWhenChosen() {
        setDimPeriod("system");
        Settings.System.putInt(Application.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 45000);
        final Activity screen = Robolectric.buildActivity(DimmerHost.class).setup().get();

        idle(44);
        assertNotEquals(0f, brightness(screen), 0f);
        idle(2);
        assertEquals(0f, brightness(screen), 0f);
    }

    @Test
    public void pausedScreenDoesNotDim() {
        setDimPeriod("10");
        final ActivityController<DimmerHost> controller = Robolectric.buildActivity(DimmerHost.class).setup();
        controller.pause();

        idle(30);
        assertNotEquals(0f, brightness(controller.get()), 0f);

        controller.resume();
        idle(11);
        assertEquals(0f, brightness(controller.get()), 0f);
    }

    private static void setDimPeriod(String seconds) {
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
                .putString("pref_screen_dim_key", seconds).apply();
    }

    private static float brightness(Activity screen) {
        return screen.getWindow().getAttributes().screenBrightness;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aDimmerMovedToAnotherWindowGivesTheFirstItsOwnCallbackBack() {
        final DimmerHost screen = Robolectric.buildActivity(DimmerHost.class).setup().get();
        final Activity other = Robolectric.buildActivity(DimmerHost.class).setup().get();
        screen.getDimmer().attachWindow(other.getWindow());
        assertSame(screen, screen.getWindow().getCallback());
    }

    @Test
    public void aDimmerGivenOnlyAWindowCanBeEnabledAndResumedAndNeverDims() {
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final ScreenDimmer dimmer = new ScreenDimmer(screen.getWindow());
        dimmer.setEnabled(true);
        dimmer.resume();
        dimmer.contextUpdated(screen);
        idle(60);
        assertNotEquals(0f, brightness(screen), 0f);
    }
}
