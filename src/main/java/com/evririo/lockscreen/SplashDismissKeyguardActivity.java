/*
 * Shows a themed splash over the lockscreen and asks the system to dismiss the keyguard. It then
 * either runs a payload carried in its launch intent or falls back to LockerActivity. The static
 * start methods build the launch intent with createIntent and add the payload extras: a wrapped
 * Intent with an optional Bundle, a PendingIntent with a code, or an interstitial identifier.
 * onCreate calls begin, which goes to dismissKeyguard. On API 26 and up the KeyguardManager
 * callback decides the outcome, and below that the locker is launched directly. Success, error and
 * a real cancel each finish this activity without an animation.
 */
package com.evririo.lockscreen;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.google.common.base.Preconditions;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * An activity shown over the lockscreen that finishes as soon as the keyguard is dismissed.
 */
public class SplashDismissKeyguardActivity extends BaseActivity2 {

    private static final String TAG = KeyguardIntentHandler.TAG + ".act";

    /**
     * Read from getIntent in activatePayload and reused by the handle methods for EXTRA_CODE and
     * EXTRA_BUNDLE.
     */
    private Bundle payloadExtras;
    /**
     * Uptime of the latest onResume; stays 0 until the first resume, so a cancel before then
     * counts as real.
     */
    private long resumeTime;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.SplashDismissKeyguardActivity");
        super.onCreate(savedInstanceState);
        final Drawable splash = Application.getInstance().getThemeManager().getCurrentTheme().getSplashDrawable();
        getWindow().setBackgroundDrawable(splash);
        // These flags let the window appear above the lockscreen while dismissKeyguard runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        begin();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.SplashDismissKeyguardActivity");
        super.onResume();
        resumeTime = now();
    }

    private long now() {
        // uptimeMillis is monotonic, so the resume-to-cancel gap cannot be skewed by wall-clock
        // changes.
        return SystemClock.uptimeMillis();
    }

    public static void start(@NonNull Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     *
     * @param adWrapper adWrapper item which should be shown when keyguard dismissed
     */
    public static void startWithInterstitial(@NonNull Context context, AdWrapper adWrapper) {
        Intent intent = createIntent(context);
        // Only the wrapper's hashCode travels in the intent; activatePayload passes it back to
        // InterstitialsManager as the identifier, and a value of 0 is read as no interstitial.
        intent.putExtra("EXTRA_INTERSTITIAL", adWrapper.hashCode());
        context.startActivity(intent);
    }

    public static void startWithIntent(@NonNull Context context, @NonNull Intent intent, @Nullable Bundle extras) {
        Intent launchIntent = createIntent(context);
        launchIntent.putExtra("EXTRA_INTENT", intent);
        launchIntent.putExtra("EXTRA_BUNDLE", extras);
        context.startActivity(launchIntent);
    }

    public static void startWithPendingIntent(@NonNull Context context,
                                              @NonNull PendingIntent pendingIntent,
                                              int code,
                                              @Nullable Intent intent) {
        Intent launchIntent = createIntent(context);
        launchIntent.putExtra("EXTRA_PENDING_INTENT", pendingIntent);
        launchIntent.putExtra("EXTRA_CODE", code);
        launchIntent.putExtra("EXTRA_INTENT", intent);
        context.startActivity(launchIntent);
    }

    @NonNull
    private static Intent createIntent(@NonNull Context context) {
        Intent intent = new Intent(context, SplashDismissKeyguardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every launch gets NEW_TASK, needed when starting from a non-activity context, plus this
        // flag bit; launchLocker adds the same bit.
        intent.addFlags(0x00010000);
        return intent;
    }

    public void begin() {
        dismissKeyguard();
    }

    public void launchLocker() {
        // The locker is started only if none is current; either way this activity finishes.
        if (LockerActivity.getCurrentActivity() == null) {
            final Intent intent = new Intent(this, LockerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | 0x00010000);
            intent.putExtra("origin", "NA");
            intent.putExtra("ignore_let_start", true);
            startActivity(intent);
        }
        finish();
        overridePendingTransition(0, 0);
    }

     private void dismissKeyguard() {
        if (Build.VERSION.SDK_INT >= 26) {
            KeyguardManager keyguardManager = Preconditions.checkNotNull((KeyguardManager) getSystemService(KEYGUARD_SERVICE));
            boolean keyguardLocked = keyguardManager.isDeviceLocked();
            Logger.log(TAG, "requestDismissKeyguard: keyguardLocked=%s", keyguardLocked);
            if (keyguardLocked) {
                // The callback runs the payload with unlocked=true only on success; error and a
                // real cancel run it with false and fall back to the locker.
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {

                    @Override
                    public void onDismissError() {
                        Logger.d(TAG, "requestDismissKeyguard.onDismissError");
                        activatePayload(false);
                        launchLocker();
                    }

                    @Override
                    public void onDismissSucceeded() {
                        Logger.d(TAG, "requestDismissKeyguard.onDismissSucceeded");
                        activatePayload(true);
                        finish();
                        overridePendingTransition(0, 0);
                    }

                    @Override
                    public void onDismissCancelled() {
                        // a cancel arriving shortly after resume is treated as spurious and the request is retried
                        boolean isCancelReal = now() - resumeTime >= 500L;
                        Logger.log(TAG, "requestDismissKeyguard.onDismissCancelled: isCancelReal=%b", isCancelReal);
                        // With resume at 10000 ms, a cancel at 10300 ms (300 < 500) retries, while
                        // one at 10600 ms (600 >= 500) runs the payload as locked and opens the
                        // locker.
                        if (isCancelReal) {
                            activatePayload(false);
                            launchLocker();
                        } else {
                            dismissKeyguard();
                        }
                    }
                });
            } else {
                // Device already unlocked: the payload runs at once as unlocked.
                activatePayload(true);
                finish();
                overridePendingTransition(0, 0);
            }
        } else {
            // Below API 26 no dismiss request is made and no payload runs; the locker takes over.
            launchLocker();
        }
    }

    private void activatePayload(boolean unlocked) {
        // A plain start adds no extras, so getExtras returns null and only the unlock happens.
        payloadExtras = getIntent().getExtras();
        if (payloadExtras == null) {
            Logger.log(TAG, "activatePayload - just unlock");
        } else {
            Intent intent = payloadExtras.getParcelable("EXTRA_INTENT");
            PendingIntent pendingIntent = payloadExtras.getParcelable("EXTRA_PENDING_INTENT");
            // Order matters: a pending intent wins over a wrapped intent, which wins over an
            // interstitial. Intents run only when unlocked; the interstitial is told the outcome
            // either way, and a locked result with nothing else does nothing.
            if (pendingIntent != null && unlocked) {
                handleSendPendingIntent(pendingIntent, intent);
            } else if (intent != null && unlocked) {
                handleLaunchIntent(intent);
            } else if (payloadExtras.getInt("EXTRA_INTERSTITIAL") != 0) {
                int interstitialId = payloadExtras.getInt("EXTRA_INTERSTITIAL");
                InterstitialsManager.getInstance(this).onAdLoadResult(interstitialId, unlocked);
            } else if (unlocked) {
                // Reached when unlocked and the extras hold none of the recognised keys.
                Assert.fail("unsupported action: payload=" + payloadExtras);
            }
        }
    }

    private void handleSendPendingIntent(@NonNull PendingIntent pendingIntent, @Nullable Intent intent) {
        // A missing EXTRA_CODE reads as 0.
        int code = payloadExtras.getInt("EXTRA_CODE");
        Logger.log(TAG, "handleSendPendingIntent: pendingIntent=[%s] code=%d intent=[%s]", pendingIntent, code, intent);
        AppUtils.sendPendingIntentSafe(this, pendingIntent, code, intent);
    }

    private void handleLaunchIntent(@NonNull Intent intent) {
        // EXTRA_BUNDLE may be null, as startWithIntent accepts a null extras bundle.
        Bundle bundle = payloadExtras.getBundle("EXTRA_BUNDLE");
        Logger.log(TAG, "handleLaunchIntent: intent=[%s] bundle=[%s]", intent, bundle);
        AppUtils.startActivitySafe(this, intent, bundle);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.SplashDismissKeyguardActivity");
        super.onStart();
    }

}
