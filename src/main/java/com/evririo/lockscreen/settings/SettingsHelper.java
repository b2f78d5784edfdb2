package com.evririo.lockscreen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counters of lock screen showings that DialogManager compares with the showings at which its
 * upgrade and rate dialogs are due.
 */
public final class SettingsHelper {

    private static final String KEY_UPGRADE_DIALOG_COUNTER = "upgrade_dialog_counter";
    private static final String KEY_RATE_DIALOG_COUNTER = "rate_dialog_counter";

    private SettingsHelper() {
    }

    public static int getUpgradeDialogCounter(Context context) {
        return getPreferences(context).getInt(KEY_UPGRADE_DIALOG_COUNTER, 0);
    }

    public static int getRateDialogCounter(Context context) {
        return getPreferences(context).getInt(KEY_RATE_DIALOG_COUNTER, 0);
    }

    /**
     * Counts one more showing of the lock screen (DialogManager.resetAndShowDialogs runs on each
     * resume), so the counters reach the showings at which the dialogs are due.
     */
    public static void resetUpgradeDialogCounter(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        prefs.edit()
                .putInt(KEY_UPGRADE_DIALOG_COUNTER, prefs.getInt(KEY_UPGRADE_DIALOG_COUNTER, 0) + 1)
                .putInt(KEY_RATE_DIALOG_COUNTER, prefs.getInt(KEY_RATE_DIALOG_COUNTER, 0) + 1)
                .apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
