package com.evririo.lockscreen.utils.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.evririo.lockscreen.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFactoryTest {

    /** A registry that never stores defaults, so only what the test writes is stored. */
    private static final ResourceRegistry NO_INIT = new ResourceRegistry() {
        @Override
        public void register(Resource<?> resource) {
        }

        @Override
        public boolean shouldInitialize(String storageKey) {
            return false;
        }
    };

    @Test
    public void settingReadsResourceDefaultThenConfigurationThenOwnValue() {
        Context context = RuntimeEnvironment.getApplication();
        String key = context.getString(R.string.keep_drawer_alive_key);
        Resource<Boolean> setting = PreferenceFactory.booleanPreferenceFromRes(
                context, R.string.keep_drawer_alive_key, R.bool.keep_drawer_alive, NO_INIT);

        assertFalse("resource default", setting.get());

        PreferenceFactory.getConfigurationPreferences(context).edit().putBoolean(key, true).commit();
        assertTrue("the configuration file is the fallback", setting.get());

        setting.set(false);
        assertFalse("a value of its own wins over the configuration", setting.get());
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true));
        assertTrue("the configuration file is not written",
                PreferenceFactory.getConfigurationPreferences(context).getBoolean(key, false));
    }
}
