package com.evririo.lockscreen.theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records that a theme failed to load: which theme, whether the user was told, and when. The
 * last record per theme is kept in the "theme_errors" preferences.
 */
public class ThemeErrorRecord {

    private static final String PREFS_NAME = "theme_errors";

    private final String themeId;
    private final boolean userNotified;
    private final long time;

    public ThemeErrorRecord(String themeId, boolean userNotified, long time) {
        this.themeId = themeId;
        this.userNotified = userNotified;
        this.time = time;
    }

    public void store(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putLong(themeId + "_time", time)
                .putBoolean(themeId + "_notified", userNotified)
                .apply();
    }
}
