package com.evririo.lockscreen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evririo.lockscreen.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Turning the lock screen off in the settings takes effect on the next screen-off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsChangeTest {

    @Test
    public void turningTheLockScreenOffInSettingsStopsTheNextLock() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SystemEvents.idle();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SystemEvents.idle();

        android.preference.Preference off = SystemEvents.lockScreenOffPreference(settings);
        off.getOnPreferenceClickListener().onPreferenceClick(off);
        SystemEvents.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();    // "turn it off?"
        SystemEvents.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();    // "for 5 hours"
        SystemEvents.idle();
        assertTrue(settings.isFinishing());

        SystemEvents.screenOff(app);
        assertNull("no lock screen while it is off", SystemEvents.nextStarted(app, LockerActivity.class));
    }
}
