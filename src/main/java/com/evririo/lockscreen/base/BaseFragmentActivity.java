package com.evririo.lockscreen.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evririo.lockscreen.ui.utils.ScreenDimmer;

/**
 * Base of the fragment-hosting screens (the locker, search): the app's language and a screen
 * dimmer on the window, running from onCreate until onDestroy; it counts the idle time from each
 * resume and is stopped while the screen is paused, so that nothing the pause closes turns it on.
 */
public class BaseFragmentActivity extends FragmentActivity {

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
    protected void onResume() {
        super.onResume();
        dimmer.resume();
        dimmer.onUserActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dimmer.stopDimming();
    }

    @Override
    protected void onDestroy() {
        dimmer.stopDimming();
        super.onDestroy();
    }
}
