/*
 * Receives boot, screen on/off, user-present, smart-cover and alarm broadcasts, and decides
 * whether to bring up the locker, block it, or hand off to a waiting sequence. onReceive drops the
 * broadcast when the app or the lockscreen preference is off, or when checkWakeSource disables the
 * app. Otherwise it records the alarm state and dispatches by action. Screen events run after
 * short delays on the UI thread handler, and the screenOnCheck and screenOffCheck runnables share
 * the skipStart flag with tryBlockStart. Launching goes through
 * launchStartConsideringDeviceReady2, where ProvisionHandler decides between starting now,
 * scheduling a re-enable after a delay, or polling from a foreground-service thread.
 */
package com.evririo.lockscreen;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;

import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.disable.DisableStartManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.loadingscreen.LoadingScreenActivity;
import com.evririo.lockscreen.mznotifications.NotificationsService;
import com.evririo.lockscreen.security.DeviceLockState;
import com.evririo.lockscreen.security.DeviceSecurity;
import com.evririo.lockscreen.security.fingerprint.SecurityHelper;
import com.evririo.lockscreen.simstate.SimStateHelper;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.ForegroundService;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static fields hold state shared by every instance of this receiver. Instance fields such as
 * skipStart, screenOnTime, screenOffTime and cameraGestureActive carry over between calls only
 * while the same instance is reused.
 */
public class ScreenBroadCastReciever extends BroadcastReceiver {

    private static final String TAG = ScreenBroadCastReciever.class.getSimpleName();

    /**
     * Starts true; each locker onCreate sets it again (setInitialFlag), and the first
     * consumeInitialFlag call after that clears it, so only one caller sees true.
     */
    private static AtomicBoolean startPending = new AtomicBoolean(true);
    /**
     * True while no polling sequence is running. runStartSequence claims it with getAndSet(false),
     * so at most one bind-and-poll runs at a time. It is set back in the poll thread's finally
     * block or when the service disconnects.
     */
    private static final AtomicBoolean sequenceIdle = new AtomicBoolean(true);

    /**
     * Sleep-reason values from the screen-off extras that make handleScreenOff return early;
     * getSleepReason returns only these values, otherwise -1.
     */
    private static final int[] sleepReasons = new int[] {6, 7};

    private Context mContext;

    /**
     * Wall-clock ms at which runStartSequenceBootDone last ran; 0 until then, and read through
     * getBootTime.
     */
    private static long bootTimeMillis;

    /**
     * Set by screenOffCheck when the device is secure but not natively locked. While it is true,
     * tryBlockStart never blocks, and tryBlockStart clears it on every call, so it affects only
     * the next check.
     */
    private boolean skipStart;
    /**
     * Chooses LoadingScreenActivity over LockerActivity in runStartOnce2; set through
     * setLoadingScreenUsed.
     */
    private static boolean useLoadingScreen;

    /**
     * Elapsed-realtime stamps of the last screen-on and screen-off broadcasts; handleScreenOff
     * uses their difference to recognise a camera-gesture wake.
     */
    private long screenOnTime;
    private long screenOffTime;

    /**
     * Posted 100 ms after a screen-off that took the no-call path; it records in skipStart whether
     * the next tryBlockStart should skip blocking.
     */
    private Runnable screenOffCheck = new Runnable() {
        @Override
        public void run() {
            skipStart = DeviceLockState.isDeviceSecure() && !DeviceLockState.isNativeDeviceLocked();
        }
    };

    /**
     * Posted 500 ms after an idle screen-on. It runs tryBlockStart without the insecure-start
     * path, then removes any further pending copy of itself. onScreenOff and onUserPresent cancel
     * it.
     */
    private Runnable screenOnCheck = new Runnable() {
        @Override
        public void run() {
            tryBlockStart(Application.getInstance(), false);
            ExecutorsController.INSTANCE.UI_THREAD.removeCallbacks(this);
        }
    };

    /**
     * When true, screen-off handling waits 1000 ms instead of 100 ms and may skip the launch.
     */
    private boolean cameraGestureActive;

    /**
     * Keeps a second boot broadcast from starting another boot sequence, and makes handleScreenOff
     * ignore screen-offs until runStartSequenceBootDone clears it.
     */
    private static boolean bootInProgress = false;
    /**
     * When set, handleAlarmClockActions2 stops tracking alarm actions, so alarmRinging keeps its
     * last value.
     */
    private static boolean alarmClockDisabled = false;
    /**
     * True between an alarm alert and its snooze, dismiss or done action; while set,
     * launchStartConsideringDeviceReady2 returns without launching.
     */
    private static boolean alarmRinging = false;

    public ScreenBroadCastReciever() {
        cameraGestureActive = false;
    }

    /**
     * Broadcasts with a null action are ignored.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.d(TAG, "onReceive " + intent.getAction());

        final String action = intent.getAction();
        if (action != null) {
            // These guards run before alarm tracking and before the call listener starts, so a
            // dropped broadcast records nothing.
            if (!AppUtils.isAppEnabled()) {
                // when app is not enabled, Lockscreen should not be started from here...
                return;
            }

            if (isLockscreenDisabled(context)) {
                return;
            }

            // checkWakeSource may disable the app as a side effect; when it returns true the
            // broadcast is dropped.
            if (checkWakeSource(context)) {
                return;
            }

            // Alarm state is updated for every action before dispatch; the alarm actions match no
            // branch below, so this is their only effect.
            handleAlarmClockActions2(context, action);

            // Starts the call-state listener on every broadcast that passes the guards.
            CallStateListener.getInstance(context.getApplicationContext()).startListening(getTelephonyManager(context));

            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                onBootCompleted(context);
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                // Event for LG
                int coverState = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0);
                // LG cover state 1 means closed; any other value, including the default 0 when the
                // extra is missing, means open.
                boolean isClosed = coverState == 1;
                onSmartCoverEvent(isClosed, context);
            } else if (action.equals("android.intent.action.HALL_STATE")) {
                //for samsung
                boolean isClosed = intent.getIntExtra("state", 1) == 0;
                // For the hall-sensor broadcast, state 0 means closed; a missing extra defaults to
                // 1, which means open.
                onSmartCoverEvent(isClosed, context);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff(context, intent);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn(context);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                onUserPresent(context);
            }
        }
    }

    /**
     * Returns true when the CTS-awareness check or the accessibility monitor fires, after
     * disabling the app with the matching reason. The CTS check comes first, so at most one
     * disable call happens per broadcast.
     */
    private static boolean checkWakeSource(Context context) {
        boolean ret = true;

        if (isCtsAwarenessEnabled(context)) {
            Application.getInstance().disableApp(Application.From.CTS_AWARENESS);
        } else if (isAccessibilityRunning(context)) {
            Application.getInstance().disableApp(Application.From.ACCESSIBILITY_MONITOR);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Compares the current accessibility-enabled state with the last one stored in preferences,
     * and stores any change. It reports true only on a transition to enabled: stored false and now
     * true gives true and saves true; the next call then sees true/true and gives false. Returns
     * false when the service is unavailable.
     */
    private static boolean isAccessibilityRunning(Context context) {
        boolean result = false;

        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            Resource<Boolean> prefA11y = PreferenceFactory
                    .booleanPreference(context, R.string.accessibility_monitor_accessibility_enabled_last_known_key, false, DebouncedQueues.alwaysAllow);

            boolean prevA11YState = prefA11y.get();
            boolean isA11yState = am.isEnabled();
            boolean stateChangedA11y = prevA11YState != isA11yState;
            if (stateChangedA11y) {
                prefA11y.set(isA11yState);
            }
            Logger.log(TAG, "checkIfAccessibilityRunning: prev=%b now=%b", prevA11YState, isA11yState);

            result = isA11yState && stateChangedA11y;
        }

        return result;
    }

    /**
     * Asks CtsChecker only on API 17 and later and only when the ctsAwarenessEnabled setting is
     * on; otherwise returns false.
     */
    private static boolean isCtsAwarenessEnabled(Context context) {
        boolean ctsState = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean moduleEnabled = Application.getInstance().getSettings().settingsCache.ctsAwarenessEnabled.get();
            if (moduleEnabled) {
                CtsChecker detector = new CtsChecker();
                ctsState = detector.isCtsRunning(context);
            }
        }
        return ctsState;
    }

    /**
     * Defers handleScreenOn by 100 ms. screenOnTime is stamped at once, so a screen-off handled
     * later can compare it with its own screenOffTime.
     */
    private void onScreenOn(final Context context) {
        ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleScreenOn(context);
                Logger.log(TAG, "--> is screen locked(so)? %b", DeviceLockState.isNativeDeviceLocked());
            }
        }, 100L);

        screenOnTime = SystemClock.elapsedRealtime();

    }

    /**
     * Cancels a pending screenOnCheck, then after 100 ms marks the locker enabled and resets the
     * service through AppUtils.
     */
    private void onUserPresent(final Context context) {
        final Handler handler = ExecutorsController.INSTANCE.UI_THREAD;
        handler.removeCallbacks(screenOnCheck);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLockerEnabled(true);
                AppUtils.resetService(context);
                Logger.log(TAG, "--> is screen locked(up)? %b", DeviceLockState.isNativeDeviceLocked());
            }
        }, 100L);
    }

    /**
     * Cancels a pending screenOnCheck so a screen-on check cannot run after the screen went off.
     * screenOffTime is stamped now, before the delayed handling, so a screen-on arriving within
     * the delay shows up as a small positive gap.
     */
    private void onScreenOff(final Context context, final Intent intent) {
        final Handler handler = ExecutorsController.INSTANCE.UI_THREAD;
        handler.removeCallbacks(screenOnCheck);
        long delay = 100L;
        if (cameraGestureActive) {
            delay = 1000;
            Logger.d(TAG, "Proccessing screen of action taking into account camera gesture delay");
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleScreenOff(context, intent);
            }
        }, delay);

        screenOffTime = SystemClock.elapsedRealtime();
    }

    public static void setAlarmClockDisabled(boolean alarmClockDisabled) {
        ScreenBroadCastReciever.alarmClockDisabled = alarmClockDisabled;
    }

    /**
     * ALARM_ALERT sets alarmRinging; snooze, dismiss and done clear it; any other action leaves it
     * unchanged.
     */
    private void handleAlarmClockActions2(Context ctx, String action) {
        if (alarmClockDisabled) {
            Logger.d(TAG, "handleAlarmClockActions() - return!");
        } else {
            Logger.d(TAG, "handleAlarmClockActions() - action is: " + action);
            if ("com.android.deskclock.ALARM_ALERT".equals(action)) {
                alarmRinging = true;
            } else if ("com.android.deskclock.ALARM_SNOOZE".equals(action) ||
                "com.android.deskclock.ALARM_DISMISS".equals(action)) {
                alarmRinging = false;
            } else if ("com.android.deskclock.ALARM_DONE".equals(action)) {
                alarmRinging = false;
            }
        }
    }

    /**
     * If tryBlockStart finishes a showing locker, the pending screenOnCheck is dropped and nothing
     * else runs. Otherwise the splash starts when its setting is on. During a call the current
     * locker is finished; when idle, screenOnCheck is re-posted for 500 ms later, so repeated
     * screen-ons leave only one pending check.
     */
    private void handleScreenOn(Context context) {
        final Handler handler = ExecutorsController.INSTANCE.UI_THREAD;

        if (tryBlockStart(context, true)) {
            handler.removeCallbacks(screenOnCheck);
            return;
        }

        boolean withSplash = Application.getInstance().getSettings().settingsCache.showSplashActivity.get();
        if (withSplash) {
            final Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }

        final TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            LockerActivity.finishCurrentActivity();
            // A restart after the call is requested unless the locker was unlocked both via ring
            // and via fingerprint.
            if (!LockerActivity.isUnlockedViaRing() || !LockerActivity.isUnlockedViaFingerprint()) {
                Logger.d(TAG, "ACTION_SCREEN_ON: call setReloadTrue!");
                CallStateListener.setRestartAfterCall();
            }
        } else {
            handler.removeCallbacks(screenOnCheck);
            handler.postDelayed(screenOnCheck, 500);
        }
    }

    /**
     * Returns early during boot, for a listed sleep reason, while the smart cover is closed, or
     * while the CTS verifier admin is active and the keyguard is unlocked. Otherwise it flags the
     * current locker's plugin layout, then either launches or defers to the call listener, and
     * finally clears the unlock intent.
     */
    private void handleScreenOff(Context context, Intent intent) {
        if (bootInProgress) {
            return;
        }

        int sleepReason = getSleepReason(intent);
        if (sleepReason > 0) {
            Logger.d(TAG, "onReceive() - case of ACTION_SCREEN_OFF: returning in code: " + sleepReason + "!");
            return;
        }

        if (isSmartCoverClosed()) {
            Logger.d(TAG, "onReceive() - case of ACTION_SCREEN_OFF: returning in code: smart cover is closed!");
            return;
        }

        if (isCtsTestRunning(context)) {
            Logger.d(TAG, "onReceive() - case of ACTION_SCREEN_OFF: CTS test is running and keyguard is disabled");
            return;
        }

        LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
        if (lockerActivity != null) {
            lockerActivity.setPluginLayoutFlag(true);
        }

        // Audio in communication mode or a telephony state other than idle counts as a call.
        final boolean isPhoneCall =
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_COMMUNICATION ||
                getTelephonyManager(context).getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (!isPhoneCall) {
            // Launching activity on screen off is skipped when the camera gesture was probably triggered
            long screenOnReported = screenOnTime - screenOffTime;
            // The launch is skipped only when the camera gesture flag is set and the screen came
            // on between 0 and 1000 ms (exclusive) after this screen-off. For example, off at 5000
            // and on at 5400 gives 400, so the launch is skipped; an older on-time gives a
            // negative gap, so it launches.
            if (!cameraGestureActive || screenOnReported <= 0 || screenOnReported >= 1000) {
                tryLaunchLocker(context);
            } else {
                Logger.d(TAG, "Launching activity on screen off was skipped, probably camera gesture was triggered");
            }

            final Handler handler = ExecutorsController.INSTANCE.UI_THREAD;
            handler.removeCallbacks(screenOffCheck);
            // screenOffCheck runs 100 ms later to set skipStart for the next tryBlockStart.
            handler.postDelayed(screenOffCheck, 100);
        } else {
            if (!LockerActivity.isUnlockedViaRing() || !LockerActivity.isUnlockedViaFingerprint()) {
                Logger.d(TAG, "ACTION_SCREEN_OFF: setReloadTrue!");
                CallStateListener.setRestartAfterCall();
            }
        }

        // Runs on both the call and no-call paths, after any launch has been started.
        DeviceSecurity.setUnlockIntent(null, "ScreenBroadcastReceiver on screen off");
    }

    /**
     * True only when the CTS verifier's device-admin receiver is active and the keyguard is not
     * locked; false if either system service is missing.
     */
    private boolean isCtsTestRunning(Context context) {
        boolean running = false;
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(
                new ComponentName("com.android.cts.verifier", "com.android.cts.verifier.managedprovisioning.DeviceAdminTestReceiver"))) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            running = keyguardManager != null && !keyguardManager.isKeyguardLocked();
        }
        return running;
    }

    /**
     * Writes the setting only when the value differs from the stored one.
     */
    private void setLockerEnabled(boolean val) {
        final CacheManager cacheManager = Application.getInstance().getSettings();

        if (cacheManager.settingsCache.lockerEnabled.get() != val) {
            cacheManager.settingsCache.lockerEnabled.set(val);
        }
    }

    /**
     * The locker is enabled only if the device is not natively locked at boot. The first boot
     * broadcast sets bootInProgress and either waits for a locked SIM or runs the boot sequence at
     * once. Repeats while the flag is set redo only the enable and notification steps.
     */
    private void onBootCompleted(Context context) {

        Logger.i(TAG, "--> BOOT Completed");

        setLockerEnabled(!DeviceLockState.isNativeDeviceLocked());

        if (!bootInProgress) {
            bootInProgress = true;

            boolean simFound = SimStateHelper.isSimAvailable2(context);
            if (simFound && SimStateHelper.isSimLocked2(context)) {
                Logger.i(TAG, "--> Wait Sim");
                waitForSim(context);
            } else {
                Logger.i(TAG, "--> Boot Completed!");
                runStartSequenceBootDone(context);
            }
        }

        NotificationsService.setNotificationsEnabled(context, true);
    }

    /**
     * The enable preference defaults to the inverse of force_disable. For example, with no enable
     * key and force_disable true, the default is false, so this returns true. An explicitly stored
     * enable value overrides force_disable.
     */
    private boolean isLockscreenDisabled(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String lockerPreference = context.getString(R.string.setting_enable_lockscreen_pref_key);

        boolean defaultValue = !sharedPreferences.getBoolean("force_disable", false);

        return !sharedPreferences.getBoolean(lockerPreference, defaultValue);
    }

    /**
     * Synchronized because both the screen-on path and screenOnCheck call it. Blocking requires
     * skipStart false, the locker enabled, native security off and canShowLocker true. Then a
     * showing locker is finished and true is returned. With no current locker and handleInsecure
     * set, a start is requested from the security manager instead. skipStart is cleared whatever
     * the outcome.
     */
    private synchronized boolean tryBlockStart(final Context context, boolean handleInsecure) {
        boolean shouldBlock = false;
        final Application application = Application.getInstance();
        if (!skipStart && application.getSettings().settingsCache.lockerEnabled.get() &&
            !AppUtils.isNativeSecurityEnabled() && canShowLocker(context)) {
            final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
            if (lockerActivity != null) {
                if (LockerActivity.isShowing()) {
                    Logger.log(TAG, "--> Skipping Start");
                    GA.getInstance(context).reportFingerprintSkip();
                    lockerActivity.finish();
                    shouldBlock = true;
                }
            } else if (handleInsecure) {
                Application.getInstance().getSecurityManager().setStartRequested(true);
            }
        }
        skipStart = false;
        return shouldBlock;
    }

    /**
     * Closing records the state and finishes the locker. Opening acts only if a close was
     * recorded: it clears the state, then defers to the call listener during a call, or otherwise
     * launches the locker and clears the unlock intent. A repeated open event does nothing.
     */
    private void onSmartCoverEvent(boolean isClosed, Context context) {
        if (isClosed) {
            setSmartCoverClosed(true);
            LockerActivity.finishCurrentActivity();
        } else if (isSmartCoverClosed()) {
            setSmartCoverClosed(false);

            final TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                Logger.d(TAG, "SMART COVER EVENT cover opened: setReloadTrue!");
                CallStateListener.setRestartAfterCall();
            } else {
                tryLaunchLocker(context);
                DeviceSecurity.setUnlockIntent(null, "ScreenBroadcastReceiver on screen off");
            }
        }
    }

    /**
     * False below API 23. Otherwise true only if the security-check setting is on, fingerprint
     * unlock is available after initSecurityType, unlock-after-fingerprint is set and the device
     * is not natively locked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canShowLocker(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        final boolean fingerprintCheckEnabled =
            Application.getInstance().getSettings().settingsCache.securityCheckEnabled.get();

        if (fingerprintCheckEnabled) {
            SecurityHelper.initSecurityType(context);

            if (DeviceSecurity.isFingerprintUnlockAvailable() &&
                Application.getInstance().getSettings().settingsCache.unlockAfterFingerprint.get()) {
                return isDeviceUnlocked();
            }
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isDeviceUnlocked() {
        return !DeviceLockState.isNativeDeviceLocked();
    }

    /**
     * With native security on, the already-unlocked state is reset before the launch decision.
     */
    private void tryLaunchLocker(Context context) {
        if (LockerActivity.isNativeSecurityEnabled()) {
            DeviceSecurity.resetAlreadyUnlocked();
        }

        launchStartConsideringDeviceReady2(context);
    }

    /**
     * Does nothing while the smart cover is closed. Otherwise it starts the loading screen or the
     * locker in a new task without animation. The locker intent also resets the task if needed and
     * carries origin "NA" and ignore_let_start true.
     */
    private static void runStartOnce2(Context context) {
        if (isSmartCoverClosed()) {
            return;
        }
        if (useLoadingScreen) {
            Logger.i(TAG, "runStartOnce() - started LoadingScreenActivity");

            Intent loadingIntent = new Intent();
            loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            loadingIntent.setClass(context, LoadingScreenActivity.class);
            context.startActivity(loadingIntent);

        } else {
            Logger.i(TAG, "runStartOnce() - started LockerActivity");

            Intent lockerIntent = new Intent();
            lockerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            lockerIntent.putExtra("origin", "NA");
            lockerIntent.putExtra("ignore_let_start", true);
            lockerIntent.setClass(context, LockerActivity.class);
            context.startActivity(lockerIntent);
        }
    }

    /**
     * Does nothing while an alarm is ringing. Otherwise a ProvisionHandler built on the app
     * context decides. LAUNCH starts at once. DELAY disables the app until the remaining delay
     * ends and marks the delay done. WAIT hands off to the polling in runStartSequence.
     */
    public static void launchStartConsideringDeviceReady2(Context context) {
        Context appContext = context.getApplicationContext();

        if (alarmRinging) {
            Logger.i(TAG, "launchStartConsideringDeviceReady() - do NOT allow triggering Start!");
            return;
        }
        ProvisionHandler handler = ProvisionHandler.create(appContext);
        ProvisionHandler.Result shouldLaunch = handler.getLaunchResult();
        Logger.log(TAG, "launchStartConsideringDeviceReady: shouldLaunch=%s", shouldLaunch);
        switch (shouldLaunch) {
            case LAUNCH:
                runStartOnce2(context.getApplicationContext());
                break;
            case DELAY:
                executeInitialDelay(handler.getRemainingDelay(), context);
                handler.setInitialDelayDone();
                break;
            case WAIT:
                runStartSequence(context.getApplicationContext(), handler);
                break;
            default:
                Assert.fail("unhandled case: " + shouldLaunch);
                break;
        }
    }

    /**
     * Disables the app with INITIAL_DELAY and asks DisableStartManager to re-enable it at the
     * current wall-clock time plus the delay. For example, 30000 ms logs 30 seconds and re-enables
     * 30 s from now.
     */
    private static void executeInitialDelay(long remainingDelay, Context context) {
        final long initialDelay = remainingDelay;
        Logger.i(TAG, "executeInitialDelay: initialDelay[sec]=" + TimeUnit.MILLISECONDS.toSeconds(initialDelay));
        Application.getInstance().disableApp(Application.From.INITIAL_DELAY);
        final long enableTime = System.currentTimeMillis() + initialDelay;
        DisableStartManager.scheduleReenable(context, enableTime, Application.From.INITIAL_DELAY);
    }

    /**
     * Only the caller that flips sequenceIdle from true runs; any other caller returns at once.
     * Once bound to the foreground service, it shows a notification and starts a thread that asks
     * ProvisionHandler every 5 s until the result is LAUNCH or DELAY. The thread then acts as
     * launchStartConsideringDeviceReady2 would and removes the notification.
     */
    private static void runStartSequence(final Context context, final ProvisionHandler provisionHandler) {
        if (sequenceIdle.getAndSet(false)) {
            ForegroundService.bindToService(context, new ForegroundService.ForegroundServiceConnection() {
                @Override
                public void onConnected(@NonNull ComponentName name, @NonNull final ForegroundService.ForegroundController foregroundController) {
                    final Notification.Builder notificationBuilder = ForegroundService.createNotificationBuilder(context);
                    foregroundController.addNotification(notificationBuilder);
                    Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        long startLoop = SystemClock.uptimeMillis();
                                        boolean keepRunning = true;
                                        while (keepRunning) {
                                            // Elapsed seconds are only logged.
                                            long elapsed = TimeUnit.MILLISECONDS.toSeconds(SystemClock.uptimeMillis() - startLoop);
                                            ProvisionHandler.Result shouldLaunch = provisionHandler.getLaunchResult();
                                            Logger.log(TAG, "sequence running. elapsed=%d shouldLaunch=%s", elapsed, shouldLaunch);
                                            switch (shouldLaunch) {
                                                case LAUNCH:
                                                    keepRunning = false;
                                                    ScreenBroadCastReciever.runStartOnce2(context.getApplicationContext());
                                                    foregroundController.removeNotification(notificationBuilder);
                                                    break;
                                                case DELAY:
                                                    keepRunning = false;
                                                    executeInitialDelay(provisionHandler.getRemainingDelay(), context);
                                                    provisionHandler.setInitialDelayDone();
                                                    foregroundController.removeNotification(notificationBuilder);
                                                    break;
                                                case WAIT:
                                                    // WAIT sleeps on this worker thread, not the UI
                                                    // thread, then loops to ask again.
                                                    SystemClock.sleep(5000);
                                                    break;
                                                default:
                                                    Assert.fail("unhandled case: " + shouldLaunch);
                                                    break;
                                            }
                                        }
                                    } finally {
                                        // Reset in finally so that an exception in the loop still
                                        // lets a later sequence start.
                                        sequenceIdle.set(true);
                                    }
                                }
                    }, TAG);
                    thread.start();
                }

                // If the service drops, the idle flag is released and the pending decision is
                // resolved directly. DELAY schedules the re-enable; any other result starts the
                // locker at once.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    sequenceIdle.set(true);
                    Logger.w(TAG, "onServiceDisconnected");
                    if (provisionHandler.getLaunchResult() == ProvisionHandler.Result.DELAY) {
                        executeInitialDelay(provisionHandler.getRemainingDelay(), context);
                        provisionHandler.setInitialDelayDone();
                    } else {
                        ScreenBroadCastReciever.runStartOnce2(context.getApplicationContext());
                    }
                }
            });
        }
    }

    /**
     * Sets the application's pending flag, then on a new thread waits 500 ms and polls every 500
     * ms until the SIM is no longer locked. The pending flag is then cleared and the boot sequence
     * is posted to the UI thread.
     */
    private void waitForSim(Context context) {
        final Context mContext = context;
        final Application app = Application.getInstance();

        app.setPendingFlag(true);

        Thread t = new Thread() {

            // Counts polls that saw an unknown SIM state; when it reaches 4 the wait ends, even if
            // the SIM still reads as locked.
            int simWaitCount = 0;

            @Override
            public void run() {
                SystemClock.sleep(500);
                while (SimStateHelper.isSimLocked2(mContext)) {
                    if (SimStateHelper.getSimState2() == TelephonyManager.SIM_STATE_UNKNOWN && simWaitCount < 4) {
                        simWaitCount++;
                    }
                    if (simWaitCount == 4) {
                        break;
                    }
                    Logger.i(TAG, "--> Sim Locked()");
                    SystemClock.sleep(500);
                }
                app.setPendingFlag(false);

                ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                    public void run() {
                        runStartSequenceBootDone(mContext);
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Stamps the boot time, then launches only if the lock_after_boot resource is true and
     * checkWakeSource does not disable the app. bootInProgress is cleared last, so screen-off
     * handling and later boot sequences resume.
     */
    private void runStartSequenceBootDone(Context context) {

        mContext = context;
        bootTimeMillis = System.currentTimeMillis();

        boolean bootState = context.getResources().getBoolean(R.bool.lock_after_boot);

        if (bootState && !checkWakeSource(context)) {
            launchStartConsideringDeviceReady2(context);
        }
        bootInProgress = false;
    }

    /**
     * Returns the sleep_reason extra only when it appears in sleepReasons, otherwise -1. A missing
     * key reads as 0 from Bundle.getInt, which also gives -1.
     */
    private int getSleepReason(Intent intent) {
        Bundle extras = intent.getExtras();
        int reason = -1;
        if (extras != null) {
            reason = extras.getInt("sleep_reason");
            for (int i = 0; i < sleepReasons.length; i++) {
                if (reason == sleepReasons[i]) {
                    return sleepReasons[i];
                }
            }
        }
        return -1;
    }

    /**
     * Gets a {@link TelephonyManager} from the Application context
     * @param context {@link Context}
     * @return {@link TelephonyManager}
     */
    @NonNull
    public TelephonyManager getTelephonyManager(final Context context) {
        // Preconditions.checkNotNull throws NullPointerException if the service is unavailable, so
        // callers never get null.
        return Preconditions.checkNotNull((TelephonyManager) context.getApplicationContext()
                                               .getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Affects only this instance's later screen-off handling.
     */
    public void setCameraGestureActive(boolean persistent) {
        cameraGestureActive = persistent;
    }

    /**
     * Atomically reads and clears the flag.
     */
    public static boolean consumeInitialFlag() {
        return startPending.getAndSet(false);
    }

    /**
     * Sets the flag that the next consumeInitialFlag call reads.
     */
    public static void setInitialFlag(boolean pending) {
        startPending.set(pending);
    }

    public static long getBootTime() {
        return bootTimeMillis;
    }

    /**
     * The cover state is kept in the settings cache rather than in this receiver, so every
     * instance reads the same value.
     */
    public static boolean isSmartCoverClosed() {
        return Application.getInstance().getSettings().settingsCache.smartCoverClosed.get();
    }

    private static void setSmartCoverClosed(boolean smartCoverClosed) {
        Application.getInstance().getSettings().settingsCache.smartCoverClosed.set(smartCoverClosed);
    }

    public static void setLoadingScreenUsed(boolean use) {
        useLoadingScreen = use;
    }

}
