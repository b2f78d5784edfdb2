package com.evririo.lockscreen.plugins.statusbarnotifications;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent.SensitiveContentRetriever;
import com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent.SensitiveContentRetrieverFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Test
    public void notificationModeIsTheUsersChoiceElseTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        assertEquals(context.getString(R.string.notifcation_settings_default_value_for_regular_installation),
                NotificationViewUtils.getDefaultSettingValue(context, preferences));

        preferences.edit().putString("notifcation_settings_default_value",
                context.getString(R.string.sms_and_calls_notifications_value)).apply();
        assertEquals(context.getString(R.string.sms_and_calls_notifications_value),
                NotificationViewUtils.getDefaultSettingValue(context, preferences));
    }

    @Test
    public void lockScreenContentFollowsTheSystemSetting() {
        Context context = RuntimeEnvironment.getApplication();
        SensitiveContentRetriever retriever = SensitiveContentRetrieverFactory.create(context,
                PreferenceManager.getDefaultSharedPreferences(context));

        assertEquals(context.getString(R.string.notifcation_security_show_all_content_value),
                retriever.getVisibilityValue());

        Settings.Secure.putInt(context.getContentResolver(), "lock_screen_allow_private_notifications", 0);
        assertEquals(SensitiveContentRetriever.HIDE_SENSITIVE_CONTENT, retriever.getVisibilityValue());

        Settings.Secure.putInt(context.getContentResolver(), "lock_screen_show_notifications", 0);
        assertEquals(SensitiveContentRetriever.HIDE_ALL_CONTENT, retriever.getVisibilityValue());
    }
}
