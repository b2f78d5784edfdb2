/*
 * Counts consecutive bad-URL failures and remembers when the first of them happened, keeping both
 * values in a private SharedPreferences file so they survive restarts. The constructor loads the
 * stored values. recordFailure opens a period on the first failure, increments the count and
 * saves. reset zeroes both values and removes the keys. The two threshold checks compare the count
 * and the elapsed time against the limits given at construction; UrlRevertHandler acts only when
 * both pass.
 */
package com.evririo.lockscreen.customization;

import android.content.Context;
import android.content.SharedPreferences;

import com.evririo.lockscreen.utils.Logger;

public class BadUrlCounter {

    /**
     * Both limits are fixed for the object's lifetime, while the stored count and start time are
     * read straight away, so a new instance continues where an earlier one stopped.
     */
    public BadUrlCounter(Context context, int numFailuresThreshold, long timePeriodThresholdMillis) {
        mNumFailuresThreshold = numFailuresThreshold;
        mTimePeriodThreshold = timePeriodThresholdMillis;

        mSharedPreferences = context.getSharedPreferences(PROPERTIES_NAME, Context.MODE_PRIVATE);
        loadPersistedState();

    }

    private final String TAG = BadUrlCounter.class.getSimpleName();
    public static final String PROPERTIES_NAME = "bad_url_handler_sp_key";
    private static final String N_CONSECUTIVE_BAD_URL_FAILURES_KEY = "n_consecutive_bad_url_failures_key";
    private static final String TIME_PERIOD_START_TIME_KEY = "time_period_start_time_key";

    private SharedPreferences mSharedPreferences;

    private final int mNumFailuresThreshold;
    private final long mTimePeriodThreshold;
    /**
     * Zero means no failure has been recorded since the last reset; any other value is the
     * epoch-millis time of the first failure.
     */
    private long mTimePeriodStartTime;
    private int mNumConsecutiveFailures;

    public boolean isFailuresThresholdPassed() {
        // With a threshold of 3, counts 0, 1 and 2 give false and 3 or more give true.
        boolean isPassed = mNumConsecutiveFailures >= mNumFailuresThreshold;
        Logger.debugFormat(TAG, "mNumConsecutiveFailures = %s, mNumFailuresThreshold = %S, isNumFailuresThresholdPassed = %s",
                mNumConsecutiveFailures, mNumFailuresThreshold, isPassed);
        return isPassed;
    }

    public boolean isTimePeriodThresholdPassed() {
        long currentTime = System.currentTimeMillis();
        // With a 7-day threshold (604800000 ms), the check passes once now minus start reaches
        // 604800000. When no failure has been recorded the start time is 0, so the difference is
        // the full current epoch time and the check passes.
        boolean isPassed = currentTime - mTimePeriodStartTime >= mTimePeriodThreshold;
        Logger.debugFormat(TAG, "currentTime = %s, timePeriodStartTIme = %s, mTimePeriodThreshold = %s, isTimePeriodThresholdPassed = %S",
                currentTime, mTimePeriodStartTime, mTimePeriodThreshold, isPassed);
        return isPassed;
    }

    public long getTimePeriodThreshold() {
        return mTimePeriodThreshold;
    }

    public int getConsecutiveFailures() {
        return mNumConsecutiveFailures;
    }

    public void recordFailure() {
        // The start time is set only by the first failure after a reset, so the period is measured
        // from that failure rather than the latest one.
        if (mTimePeriodStartTime == 0) {
            mTimePeriodStartTime = System.currentTimeMillis();
        }

        mNumConsecutiveFailures++;
        Logger.debugFormat(TAG, "counter status: mNumConsecutiveFailures = %s, mTimePeriodStartTime = %s", mNumConsecutiveFailures, mTimePeriodStartTime);
        // Every failure is written out at once, asynchronously through apply, so a process kill
        // loses at most the latest write.
        savePersistedState();
    }

    /**
     * Clears the memory state first and then deletes both keys, so a later load falls back to
     * count 0 and start time 0.
     */
    public void reset() {
        mNumConsecutiveFailures = 0;
        mTimePeriodStartTime = 0;

        clearPersistedState();
        Logger.d(TAG, "counters reset");
    }

    private void clearPersistedState() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(TIME_PERIOD_START_TIME_KEY);
        editor.remove(N_CONSECUTIVE_BAD_URL_FAILURES_KEY);
        editor.apply();
    }

    private void savePersistedState() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(TIME_PERIOD_START_TIME_KEY, mTimePeriodStartTime);
        editor.putInt(N_CONSECUTIVE_BAD_URL_FAILURES_KEY, mNumConsecutiveFailures);
        editor.apply();
    }

    private void loadPersistedState() {
        mNumConsecutiveFailures = mSharedPreferences.getInt(N_CONSECUTIVE_BAD_URL_FAILURES_KEY, 0);
        // With nothing stored, the count starts at 0 and no period is open (start time 0).
        mTimePeriodStartTime = mSharedPreferences.getLong(TIME_PERIOD_START_TIME_KEY, 0);
    }
}
