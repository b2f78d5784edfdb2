package com.evririo.lockscreen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.utils.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * When the smart rate-us dialog is due on the home screen, and what the user answered. With the
 * {@link SmartRateUsSettings}: it first comes first_appearance_delay days after it was first
 * checked; each "later" puts it off by appearance_threshold_in_date days, times
 * later_formula_factor for every earlier "later"; after a rating or a "no thanks" it never comes
 * again.
 */
public final class SmartRateUsHelper {

    private static final String KEY_STATE = "smart_rate_us_state";
    private static final String KEY_NEXT_TIME = "smart_rate_us_next_time_millis";
    private static final String KEY_POSTPONE_COUNT = "smart_rate_us_postpone_count";

    private static final int STATE_PENDING = 0;
    private static final int STATE_RATED = 1;
    private static final int STATE_DECLINED = 2;

    private SmartRateUsHelper() {
    }

    public static boolean isRateUsDue(Context context) {
        final SmartRateUsSettings settings = SmartRateUsSettings.restoreSettingsFromPersistent(context);
        final SharedPreferences prefs = getPreferences(context);
        if (!settings.isEnabledInHomesScreen() || prefs.getInt(KEY_STATE, STATE_PENDING) != STATE_PENDING) {
            return false;
        }
        final long now = System.currentTimeMillis();
        long nextTime = prefs.getLong(KEY_NEXT_TIME, 0);
        if (nextTime == 0) {
            nextTime = now + TimeUnit.DAYS.toMillis(settings.getFirstAppearanceDelay());
            prefs.edit().putLong(KEY_NEXT_TIME, nextTime).apply();
        }
        return now >= nextTime;
    }

    public static void postponeRateUs(Context context) {
        final SmartRateUsSettings settings = SmartRateUsSettings.restoreSettingsFromPersistent(context);
        final SharedPreferences prefs = getPreferences(context);
        final int earlierPostpones = prefs.getInt(KEY_POSTPONE_COUNT, 0);
        final double days = settings.getAppearanceThresholdInDate()
                * Math.pow(Math.max(1, settings.getLaterFormulaFactor()), earlierPostpones);
        prefs.edit()
                .putInt(KEY_POSTPONE_COUNT, earlierPostpones + 1)
                .putLong(KEY_NEXT_TIME, System.currentTimeMillis() + (long) (days * TimeUnit.DAYS.toMillis(1)))
                .apply();
    }

    public static void declineRateUs(Context context) {
        getPreferences(context).edit().putInt(KEY_STATE, STATE_DECLINED).apply();
    }

    public static void setRated(Context context) {
        getPreferences(context).edit().putInt(KEY_STATE, STATE_RATED).apply();
    }

    /**
     * Opens the app's page in the store.
     */
    public static void redirectToPlay(Context context) {
        AppUtils.openMarket(context, context.getPackageName());
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
