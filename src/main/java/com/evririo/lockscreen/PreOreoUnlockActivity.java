/*
 * Shows a screen that waits for the device to be unlocked and then closes itself. Callers outside
 * an activity open it through start(). Each onResume registers unlockReceiver for
 * ACTION_USER_PRESENT. When the unlock broadcast arrives, the receiver reports a result to
 * InterstitialsManager, unregisters itself and finishes the activity. onDestroy unregisters the
 * receiver again through AppUtils, which covers the case where the device was never unlocked while
 * the activity lived.
 */
package com.evririo.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Activity that waits for the user to unlock the device and then finishes
 */
public class PreOreoUnlockActivity extends BaseActivity2 {

    private final String TAG = PreOreoUnlockActivity.class.getSimpleName();

    /**
     * Anonymous inner receiver, so it can reach the activity's unregisterReceiver and finish and
     * pass the activity as the context for InterstitialsManager.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Lockscreen unlocked!");
            InterstitialsManager.getInstance(PreOreoUnlockActivity.this).onAdLoadResult(0, true);
            // Unregistering here, before finish, stops the receiver from reacting to later unlock
            // broadcasts while the activity is being torn down.
            unregisterReceiver(this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppStartTrace calls in onCreate, onStart and onResume record lifecycle times for the
        // Firebase Performance app start trace, each keyed by this class name.
        AppStartTrace.setLauncherActivityOnCreateTime(this.getClass().getName());
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(this.getClass().getName());
        super.onResume();
        Logger.d(TAG, "onResume");
        // Registered in onResume and removed only on unlock or destroy, so it keeps listening
        // while the activity is paused.
        registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.unregisterReceiverSafe(this, unlockReceiver);
    }

    public static void start(@NonNull Context context) {
        Intent activity = new Intent(context, PreOreoUnlockActivity.class);
        // Needed to start Activity outside an Activity class
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Suppresses the transition animation so the activity appears without a visible switch.
        activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(activity);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(this.getClass().getName());
        super.onStart();
    }
}
