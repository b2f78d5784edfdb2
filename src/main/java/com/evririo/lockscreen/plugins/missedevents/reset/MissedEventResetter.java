package com.evririo.lockscreen.plugins.missedevents.reset;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Clears the missed events: what came before the reset no longer counts as missed. The time is
 * kept as "last_sms_date" in the default preferences, where MissedEventsManager reads it.
 */
public class MissedEventResetter {

    private static MissedEventResetter instance;

    private final SharedPreferences preferences;

    private MissedEventResetter(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized MissedEventResetter getInstance(Context context) {
        if (instance == null) {
            instance = new MissedEventResetter(context.getApplicationContext());
        }
        return instance;
    }

    public void reset() {
        preferences.edit().putLong("last_sms_date", System.currentTimeMillis()).apply();
    }
}
