/*
 * Keeps the interstitial display count and the start time of the current cycle in memory and
 * mirrors every change into a private preferences file, reloading both in the constructor so they
 * survive process restarts. It also exposes three retry settings read through suppliers on each
 * call. InterstitialCycleState drives the count and start-time accessors.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.google.common.base.Supplier;

import java.util.Date;

public class InterstitialDisplayCap {

    private final Supplier<Boolean> retryFailedToLoadEnabled;
    private final Supplier<Boolean> reportRetryFailedToLoadEnabled;
    private final Supplier<Integer> retryFailedToLoadMaxValue;
    private final SharedPreferences preferences;

    /**
     * Stays null when no start time was ever stored or after it was cleared with null.
     */
    private Date firstRetrievalInCycle;
    private int currentDisplayCount;

    /**
     * Retry and report flags default to false and the retry maximum defaults to 3; the state goes
     * into a file named after the package plus "_interstitials".
     */
    public InterstitialDisplayCap(Context context) {
        this(PreferenceFactory.booleanPreference(context, R.string.interstitials_retry_failed_to_load_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.interstitials_report_retry_failed_to_load_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.integerPreference(context, R.string.interstitials_retry_failed_to_load_max_value_key, 3, DebouncedQueues.provisionedFilter),
                context.getSharedPreferences(context.getPackageName() + "_interstitials", Context.MODE_PRIVATE));
    }

    public InterstitialDisplayCap(
        final Supplier<Boolean> retryFailedToLoadEnabled,
        final Supplier<Boolean> reportRetryFailedToLoadEnabled,
        final Supplier<Integer> retryFailedToLoadMaxValue,
        final SharedPreferences preferences) {
        this.retryFailedToLoadEnabled = retryFailedToLoadEnabled;
        this.reportRetryFailedToLoadEnabled = reportRetryFailedToLoadEnabled;
        this.retryFailedToLoadMaxValue = retryFailedToLoadMaxValue;
        this.preferences = preferences;

        // The contains check matters because getLong would otherwise yield 0, turning a missing
        // value into a Date at the epoch instead of null.
        if (preferences.contains("interstitials.global_display_cap.first_time.key")) {
            this.firstRetrievalInCycle =
                    new Date(preferences.getLong("interstitials.global_display_cap.first_time.key", 0));
        }
        this.currentDisplayCount = preferences.getInt("interstitials.global_display_cap.current_value.key", 0);
    }

    public boolean isRetryFailedToLoadEnabled() {
        return retryFailedToLoadEnabled.get();
    }

    public int getRetryFailedToLoadMaxValue() {
        return retryFailedToLoadMaxValue.get();
    }

    public boolean isReportRetryFailedToLoadEnabled() {
        return reportRetryFailedToLoadEnabled.get();
    }

    /**
     * The field is updated at once, while apply writes to disk asynchronously, so getDisplayCount
     * reflects the new value immediately.
     */
    public void setDisplayCount(int currentDisplayCount) {
        this.currentDisplayCount = currentDisplayCount;
        preferences.edit()
                .putInt("interstitials.global_display_cap.current_value.key", currentDisplayCount)
                .apply();
    }

    public int getDisplayCount() {
        return currentDisplayCount;
    }

    /**
     * A null date removes the key, so the next constructor run leaves the start time null rather
     * than loading a stale value.
     */
    public void setFirstRetrievalInCycle(@Nullable Date date) {
        this.firstRetrievalInCycle = date;
        SharedPreferences.Editor editor = preferences.edit();

        if (date != null) {
            editor.putLong("interstitials.global_display_cap.first_time.key", date.getTime());
        } else {
            editor.remove("interstitials.global_display_cap.first_time.key");
        }

        editor.apply();
    }

    public Date getFirstRetrievalInCycle() {
        return firstRetrievalInCycle;
    }
}
