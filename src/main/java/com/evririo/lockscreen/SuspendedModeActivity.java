/*
 * Shows the suspended-mode layout and schedules activation through
 * DelayedActivationBroadcastReceiver; each lifecycle callback records its time with AppStartTrace
 * before calling super.
 */
package com.evririo.lockscreen;

import android.app.Activity;
import android.os.Bundle;

import com.evririo.lockscreen.delayedActivation.DelayedActivationBroadcastReceiver;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.metrics.AppStartTrace;

public class SuspendedModeActivity extends Activity {

    private static final String TAG = SuspendedModeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.SuspendedModeActivity");
        super.onCreate(savedInstanceState);
        // The layout supplies all visible content; the class adds no views or click handlers of
        // its own.
        setContentView(R.layout.activity_suspended_mode);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.SuspendedModeActivity");
        super.onResume();

        Logger.d(TAG, "SuspendedModeActivity.onResume() - has started!");
        // Runs on every resume, not only the first, so each return to this screen schedules again.
        DelayedActivationBroadcastReceiver.scheduleActivation(this);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.SuspendedModeActivity");
        super.onStart();
    }

}
