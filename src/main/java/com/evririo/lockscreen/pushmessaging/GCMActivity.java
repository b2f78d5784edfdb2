/*
 * Short-lived activity started with a CtGcmMessage, the notification's target Intent and an action
 * of "click" or "dismiss". onCreate checks that all three are present, reports the event through
 * the GA push reporter with the current activation mode, and opens the target Intent on a click.
 * It then finishes. The three lifecycle overrides record their timestamps for the Firebase
 * Performance app start trace.
 */
package com.evririo.lockscreen.pushmessaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.statistics.GcmReporter;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * {@link Activity} for handling clicks and dismissals of push notifications
 */
public class GCMActivity extends Activity {

    private final static String TAG = GCMActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.pushmessaging.GCMActivity");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A missing intent or payload is flagged through Assert, and the method returns at once.
        if (intent == null) {
            Assert.assertTrue("unexpected intent", false);
            return;
        }

        CtGcmMessage gcmMessage = intent.getParcelableExtra("extra_message");
        Intent originalIntent = intent.getParcelableExtra("extra_intent");
        String action = intent.getAction();

        if (gcmMessage == null || originalIntent == null || action == null) {
            Assert.assertTrue(
                    String.format("unexpected payload: gcmMessage=%s originalIntent=%s action=%s", gcmMessage, originalIntent, action),
                    false);
            return;
        }

        GcmReporter reporter = GA.getInstance(this).getGcmReporter();
        ActivationMode activationMode = Application.getInstance().getActivationMode();

        // Action strings are matched exactly. A click starts the target Intent before reporting, a
        // dismissal only reports, and any other action is flagged.
        switch (action) {
            case "click":
                startActivity(originalIntent);
                reporter.reportClick(gcmMessage, activationMode);
                break;
            case "dismiss":
                reporter.reportDismissed(gcmMessage, activationMode);
                break;
            default:
                Assert.assertTrue("unhandled action: " + action, false);
                break;
        }

        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.pushmessaging.GCMActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.pushmessaging.GCMActivity");
        super.onStart();
    }

}
