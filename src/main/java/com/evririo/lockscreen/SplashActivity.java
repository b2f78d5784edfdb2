/*
 * Shows a black window over the keyguard, asks the system to dismiss the keyguard, and finishes
 * within onCreate; handleScreenOn starts it when the splash setting is on. Each lifecycle callback
 * records its time with Firebase's app start trace before calling super.
 */
package com.evririo.lockscreen;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.metrics.AppStartTrace;

public class SplashActivity extends BaseActivity2 {

    private final String TAG = "splashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(SplashActivity.class.getName());
        Logger.d(TAG, "hg77 onCreate");

        super.onCreate(savedInstanceState);
        // Black background shown over the keyguard
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        getWindow().addFlags( 0
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        // Finishing inside onCreate means the window flags apply only during this brief launch.
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(SplashActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(SplashActivity.class.getName());
        super.onStart();
    }
}
