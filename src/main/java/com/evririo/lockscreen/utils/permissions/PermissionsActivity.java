/*
 * Short-lived activity that performs one runtime permission request. The caller puts a reason code
 * and a permission array in the intent extras, and onCreate starts the system request with the
 * reason as the request code. onRequestPermissionsResult then hands the outcome to the
 * PermissionChecker callback for this activity before finishing. Activity launches from here go
 * through the keyguard handler when it allows an immediate start.
 */
package com.evririo.lockscreen.utils.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.Arrays;

/**
 * Requests the permissions passed in its intent extras and forwards the result.
 */
public class PermissionsActivity extends BaseActivity2 implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = PermissionsActivity.class.getSimpleName();

    private PermissionChecker.Callback permissionManager;

    /**
     * Static and reassigned in each onCreate; both startActivity overrides read it, so they rely
     * on onCreate having run first.
     */
    private static KeyguardIntentHandler intentInterceptor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Each lifecycle hook records its timestamp for the Firebase startup trace before calling
        // super.
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.utils.permissions.PermissionsActivity");
        super.onCreate(savedInstanceState);
        permissionManager = PermissionChecker.getInstance().callbackFor(this);
        intentInterceptor = Application.getInstance().getService(KeyguardIntentHandler.class);

        Intent intent = getIntent();
        Logger.logFormatted(TAG, "onCreate: intent=%s", intent);
        // A missing reason reads as -1 and a missing array as null; either of these, or an empty
        // array, ends the activity without requesting anything.
        int reason = intent.getIntExtra("extra_reason", -1);
        String[] permissions = intent.getStringArrayExtra("extra_permissions");

        if (reason == -1 || permissions == null || permissions.length <= 0) {
            Logger.w(TAG, "not requesting permissions - invalid parameters");
            finish();
            return;
        }

        // The reason doubles as the request code, so it comes back as requestCode in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, reason);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logFormatted(TAG, "onRequestPermissionsResult: requestCode=%d " +
                "permissions=%s grantResults=%s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        // Finishing right after forwarding means the activity never outlives one request.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    // routes the intent through the keyguard handler when it can be started now
    @Override
    public void startActivity(Intent intent) {
        // The options overload below applies the same check and dispatch, and also forwards the
        // options bundle, which may be null.
        if (intentInterceptor.canStartActivityNow(intent, false)) {
            intentInterceptor.dismissKeyguardWithSplash(this, intent, null);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (intentInterceptor.canStartActivityNow(intent, false)) {
            intentInterceptor.dismissKeyguardWithSplash(this, intent, options);
        } else {
            super.startActivity(intent, options);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.utils.permissions.PermissionsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.utils.permissions.PermissionsActivity");
        super.onStart();
    }
}
