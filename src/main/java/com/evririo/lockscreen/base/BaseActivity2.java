package com.evririo.lockscreen.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.evririo.lockscreen.ui.utils.LocaleManager;
import com.evririo.lockscreen.ui.utils.LocaleState;
import com.evririo.lockscreen.ui.utils.ScreenDimmer;

/**
 * Base of the app's activities: shows them in the app's language and owns the screen dimmer of
 * their window, which runs from onCreate until onDestroy.
 */
public class BaseActivity2 extends FragmentActivity {

    protected ScreenDimmer dimmer;

    /**
     * Wraps the base context in one configured for the language chosen in the app (or the
     * device's), as the application does for itself.
     */
    static Context localize(Context base) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base);
        String language = LocaleState.getCurrentLocaleState(base, preferences)
                .getCurrentLangugae(base, preferences);
        return LocaleManager.createLocalizedContext(base, language);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localize(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dimmer = new ScreenDimmer(getWindow(), this);
    }

    /**
     * Restarts the dimmer's idle timer (true) or keeps it from dimming (false).
     */
    protected void resumeDimmer(boolean resume) {
        if (resume) {
            dimmer.resume();
        } else {
            dimmer.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        dimmer.stopDimming();
        super.onDestroy();
    }
}
