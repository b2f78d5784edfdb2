package com.evririo.lockscreen.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The security settings, opened from the settings: they lead to the system's screen for the
 * device lock while there is one, and leave for the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityPreferencesActivityTest {

    private final Application app = Application.getInstance();
    private final ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));

    private static Preference find(PreferenceGroup group, String activity) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.getIntent() != null && activity.equals(preference.getIntent().getComponent().getClassName())) {
                return preference;
            }
            if (preference instanceof PreferenceGroup && find((PreferenceGroup) preference, activity) != null) {
                return find((PreferenceGroup) preference, activity);
            }
        }
        return null;
    }

    /** Opens the settings and taps their security entry; returns the screen it opens. */
    private ActivityController<SecurityPreferencesActivity> openFromSettings() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        shadowOf(app).clearNextStartedActivities();
        find(screen, SecurityPreferencesActivity.class.getName()).performClick(screen);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SecurityPreferencesActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SecurityPreferencesActivity.class, started).setup();
    }

    @Test
    public void deviceLockLeadsToTheSystemScreen() {
        keyguard.setIsKeyguardSecure(true);
        SecurityPreferencesActivity security = openFromSettings().get();
        assertNull(security.findPreference(security.getString(R.string.security_setting_native_security_key)));

        Preference deviceLock = security.findPreference(security.getString(R.string.setting_disable_native_security_key));
        deviceLock.performClick(security.getPreferenceScreen());
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(security).getNextStartedActivity().getAction());

        security.onBackPressed();
        assertEquals(LockerActivity.class.getName(), shadowOf(security).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceLockOptionOnlyWhileTheDeviceIsSecured() {
        keyguard.setIsKeyguardSecure(false);
        ActivityController<SecurityPreferencesActivity> controller = openFromSettings();
        String key = app.getString(R.string.setting_disable_native_security_key);
        assertNull(controller.get().findPreference(key));

        // Back from setting a device lock, the screen is built anew with the option.
        keyguard.setIsKeyguardSecure(true);
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findPreference(key));
    }
}
