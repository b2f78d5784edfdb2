package com.evririo.lockscreen.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetPersistenceDataTest {

    @Test
    public void infoReportsTheSettingsUnderTheKeysTheyAreStoredUnder() {
        Context context = RuntimeEnvironment.getApplication();
        WidgetPersistenceData data = new RegularPersistenceData("widgets.Clock", "clock",
                "setting_screen_widgets_clock_enabled", true);
        // As the widget manager stores a widget the user dropped on the trash, and a visible flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("setting_screen_widgets_clock_enabled", false)
                .putBoolean("setting_screen_widgets_clock_enabled_byuser", true)
                .putBoolean("is_clock_visible", false)
                .apply();

        assertFalse(data.isEnabled(context));
        // enabled 0, set by the user 1, visible 0, toggle 1 (default), then the constants
        assertEquals("widgets.Clock_010122", data.getBooleanPreferencesInfo(context));
    }
}
