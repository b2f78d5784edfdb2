package com.evririo.lockscreen.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.surface.SurfaceView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The lock screen's widgets: a widget dropped on the trash can is turned off, and a configuration
 * intent turns widgets on and off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetManagerTest {

    private SurfaceView surface;
    private WidgetManager widgets;
    private AbstractWidget clock;
    private long downTime;

    @Before
    public void showLockScreen() {
        final Application app = Application.getInstance();
        Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        surface = SurfaceView.getInstance();
        widgets = surface.getDrawController().getWidgetManager();
        for (AbstractWidget widget : widgets.getEnabledWidgets()) {
            if (widget instanceof ClockWidget) {
                clock = widget;
            }
        }
    }

    @Test
    public void widgetDroppedOnTheTrashIsTurnedOff() {
        final int x = clock.getX() + clock.getWidth() / 2;
        final int y = clock.getY() + clock.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The trash can is at the middle of the screen, 90% of the way down.
        final int trashX = surface.getWidth() / 2;
        final int trashY = (int) (surface.getHeight() * 0.9f);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x + (trashX - x) * i / 10, y + (trashY - y) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, trashX, trashY);

        assertFalse(clock.isEnabled());
        assertFalse(widgets.getEnabledWidgets().contains(clock));
    }

    @Test
    public void widgetDroppedElsewhereStaysOn() {
        final int x = clock.getX() + clock.getWidth() / 2;
        final int y = clock.getY() + clock.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, x, y + 10 * i);
        }
        touch(MotionEvent.ACTION_UP, x, y + 50);

        assertTrue(clock.isEnabled());
        assertTrue(widgets.getEnabledWidgets().contains(clock));
        assertTrue("moved with the finger", clock.getY() + clock.getHeight() / 2 > y + 40);
    }

    @Test
    public void configurationIntentTurnsWidgetsOnAndOff() {
        final Application app = Application.getInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("setting_screen_widgets_clock_enabled_byuser", true).apply();

        WidgetManager.updateWidgetsFromIntent(new Intent()
                .putExtra("is_clock_enabled", "false")
                .putExtra("is_date_visible", "FALSE")
                .putExtra("is_battery_enabled", "TRUE"), app);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(clock.isEnabled());
        assertFalse("the lock screen drops it", widgets.getEnabledWidgets().contains(clock));
        assertFalse("set by the configuration, not the user",
                prefs.getBoolean("setting_screen_widgets_clock_enabled_byuser", true));
        assertFalse(DateWidget.makeWidgetPersistenceData().isVisible(app));
        assertTrue("absent settings are kept", DateWidget.makeWidgetPersistenceData().isEnabled(app));
        assertTrue(BatteryWidget.makeWidgetPersistenceData().isEnabled(app));
    }

    private void touch(int action, int x, int y) {
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        final MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
