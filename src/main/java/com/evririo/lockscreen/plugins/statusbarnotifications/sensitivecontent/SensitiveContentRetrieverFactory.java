package com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evririo.lockscreen.go.R;

/**
 * Makes the {@link SensitiveContentRetriever} of the device: it reads the system's lock screen notification
 * settings.
 */
public final class SensitiveContentRetrieverFactory {

    /** System setting (secure): 0 when the lock screen shows no notifications. */
    private static final String LOCK_SCREEN_SHOW_NOTIFICATIONS = "lock_screen_show_notifications";
    /** System setting (secure): 0 when the lock screen hides the content of notifications. */
    private static final String LOCK_SCREEN_ALLOW_PRIVATE_NOTIFICATIONS = "lock_screen_allow_private_notifications";

    private SensitiveContentRetrieverFactory() {
    }

    /**
     * @param preferences the app's preferences (the system settings decide)
     */
    public static SensitiveContentRetriever create(final Context context, SharedPreferences preferences) {
        final Context appContext = context.getApplicationContext();
        return new SensitiveContentRetriever() {
            @Override
            public String getVisibilityValue() {
                final ContentResolver resolver = appContext.getContentResolver();
                if (Settings.Secure.getInt(resolver, LOCK_SCREEN_SHOW_NOTIFICATIONS, 1) == 0) {
                    return HIDE_ALL_CONTENT;
                }
                if (Settings.Secure.getInt(resolver, LOCK_SCREEN_ALLOW_PRIVATE_NOTIFICATIONS, 1) == 0) {
                    return HIDE_SENSITIVE_CONTENT;
                }
                return appContext.getString(R.string.notifcation_security_show_all_content_value);
            }
        };
    }
}
