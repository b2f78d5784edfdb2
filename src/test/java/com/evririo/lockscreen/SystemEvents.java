package com.evririo.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the system and the user do to the app in the tests and the start command. */
final class SystemEvents {

    private SystemEvents() {
    }

    /** Runs what the main thread has due within the next two seconds (the receivers' delays). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits (10 s at most) until the lock screen's starters are loaded, off the main thread, and shown. */
    static void awaitStarters() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (LockerActivity.getSliderPanel() != null && LockerActivity.getSliderPanel().isVisible()) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** The screen goes off: the power manager says so and the system broadcasts it. */
    static void screenOff(Context app) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    /** The next activity the app started of the given class, or null; others started before it are dropped. */
    static Intent nextStarted(Context app, Class<?> activity) {
        Intent started;
        do {
            started = shadowOf((android.app.Application) app.getApplicationContext()).getNextStartedActivity();
        } while (started != null && !activity.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** The settings row that turns the lock screen off (on the main or the advanced screen). */
    static android.preference.Preference lockScreenOffPreference(PreferencesActivity settings) {
        android.preference.Preference advanced = settings.findPreference(
                settings.getString(com.evririo.lockscreen.go.R.string.setting_enable_lockscreen_advance_pref_key));
        return advanced != null && advanced.getOnPreferenceClickListener() != null ? advanced
                : settings.findPreference(settings.getString(com.evririo.lockscreen.go.R.string.setting_enable_lockscreen_pref_key));
    }

    /** A finger swipes up from near the bottom of the view to near its top. */
    static void swipeUp(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float from = view.getHeight() * 0.9f;
        float to = view.getHeight() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
        idle();
    }
}
