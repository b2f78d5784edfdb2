/*
 * Process-wide singleton that decides when the lock screen launches the full-screen AdActivity.
 * Each updateCounter call passes through a chain of gates: a pending manual delay, the minimum
 * hours since the last ad display, and the enabled flag. It then either starts AdActivity and
 * resets the shared counter to 1, or increments the counter. Settings arrive through the setters
 * (see AdConfigReceiver) and otherwise fall back to preferences or resource defaults, loaded on
 * first use.
 */
package com.evririo.lockscreen.ads;

import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdHolder {

    private static final String TAG = AdHolder.class.getSimpleName();

    private static AdHolder instance = new AdHolder();
    private ConcurrentHashMap<Integer, Integer> maxValuesByCounter = new ConcurrentHashMap<>();
    private AdContent listener = null;
    /**
     * Null until setEnabled or the first updateCounter. updateCounter loads it from the
     * is_ad_enabled preference, which defaults to the resource flag.
     */
    private AtomicBoolean enabled = null;
    /**
     * A single counter shared by all counter ids. It is compared against the maximum of whichever
     * id is passed in.
     */
    private AtomicInteger counter = new AtomicInteger(1);

    /**
     * -1 means unset; getDisplayIntervalMillis replaces it with the resource default on first
     * read.
     */
    private long displayIntervalMillis = -1;
    private AtomicBoolean manuallyDelayed = new AtomicBoolean(false);
    private final AtomicBoolean adRequested = new AtomicBoolean(false);

    private AdHolder() {}

    public static AdHolder getInstance() {
        return instance;
    }

    public void updateCounter(LockerActivity a, int counterId) {

        if (a == null)
        {
            Logger.d(TAG, "Update counter called with null activity!");
            return;
        }

        // A pending manual delay swallows exactly one update, because compareAndSet clears the
        // flag as it consumes it.
        if (manuallyDelayed.compareAndSet(true, false)) {

            Logger.d(TAG, "Counter was manually delayed. Passing this update.");
            return;

        }

        long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(a).getLong("last_ad_display_time",0);
        long delayBetweenAds = PreferenceManager.getDefaultSharedPreferences(a).getLong("delay_between_ads",72L);          //current minimal default is 3 days
        // delay_between_ads is in hours. With the default 72, 72 * 3600000 = 259,200,000 ms must
        // pass after last_ad_display_time. With no recorded display time (0), the check passes.
        if (System.currentTimeMillis() < (lastUpdateTime + delayBetweenAds * 3600000L)) {

            Logger.d(TAG, "The delay between ads has not passed yet. Passing this update.");
            return;

        }

        if (enabled == null) {
            enabled = new AtomicBoolean(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("is_ad_enabled", a.getResources().getBoolean(R.bool.is_ad_enabled_by_default)));
        }
        // Seeds a maximum only for counter id 1, and only when the config has pushed none.
        if (maxValuesByCounter.isEmpty()) {
            maxValuesByCounter.put(1, a.getResources().getInteger(R.integer.ad_default_max_value_for_counter));
        }

        Logger.d(TAG, "updateCounter: activity: " + a + "; counterId: " + counterId);
        Logger.d(TAG, "isEnabled: " + enabled.get() + "\ncouter: " + counter.get());

        if (!enabled.get())
        {
            /* If ad is disabled, just return */
            return;
        }

        // Without an ad, one is asked of the ad server (once per run); it shows on a later update.
        if (listener == null && adRequested.compareAndSet(false, true)) {
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(
                    new AdServerRequest(a.getApplicationContext(), a.getResources().getDisplayMetrics()));
        }

        int current = counter.get();
        // Example with a maximum of 3: the counter starts at 1, and two updates raise it to 3. The
        // next update, with the locker showing and a loaded ad, starts AdActivity. compareAndSet
        // resets the counter to 1, so a concurrent caller cannot launch a second one. If the ad is
        // not loaded yet, the counter keeps climbing and the ad shows on the first update after it
        // loads.
        if (a != null && LockerActivity.isShowing() && listener != null && listener.loaded && current >= maxValuesByCounter.get(counterId) && counter.compareAndSet(current, 1)) {

            // A negative request code delivers no result back, so this behaves like startActivity.
            a.startActivityForResult(new Intent(a, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET), -1);
        } else {
            counter.incrementAndGet();

            Logger.d(TAG, "counter after increment: " + counter.get());
        }
    }

    public AdContent getListener() {
        return listener;
    }

    public void setListener(AdContent listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean newValue) {
        if (enabled == null) {
            enabled = new AtomicBoolean(newValue);
        } else
            enabled.set(newValue);
    }

    public void setDisplayIntervalMillis(long displayIntervalMillis)
    {
        this.displayIntervalMillis = displayIntervalMillis;
    }

    public long getDisplayIntervalMillis(Resources res)
    {
        if (displayIntervalMillis == -1)
        {
            displayIntervalMillis = res.getInteger(R.integer.ad_display_interval_in_millis);
        }

        return displayIntervalMillis;
    }

    public void setMaxValue(int counterId, int maxValue)
    {
        maxValuesByCounter.put(counterId, maxValue);
    }

    public interface AdLoadListener {
        void onCounterExceeded();
        void onCounterReset();
    }
}
