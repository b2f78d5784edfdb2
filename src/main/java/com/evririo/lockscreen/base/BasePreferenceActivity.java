package com.evririo.lockscreen.base;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evririo.lockscreen.ui.utils.ScreenDimmer;

/**
 * Base of the settings screens: the app's language and a screen dimmer, which the subclass moves
 * between its own window and the windows of the sub-screen dialogs.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    protected ScreenDimmer dimmer;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseActivity2.localize(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dimmer = new ScreenDimmer(getWindow(), this);
    }

    @Override
    protected void onDestroy() {
        dimmer.stopDimming();
        super.onDestroy();
    }
}
