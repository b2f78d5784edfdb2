/*
 * Sticky service that tracks clock-app alarms and telephony call state in static flags, which
 * other components read through static accessors. Because the flags are static they outlive any
 * service instance and are shared by every caller. The alarm receiver and call listener are
 * registered in onCreate and removed in onDestroy. An alarm starting or ending and a call going
 * off-hook or idle all reset alreadyUnlocked to false. lockStatusBar creates two static overlay
 * views when they are absent, and unlockStatusBar or removeStatusBarBackground drop them again, so
 * a later lockStatusBar call creates them anew.
 */
package com.evririo.lockscreen.security;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.security.fingerprint.SecurityHelper;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;

import java.util.concurrent.TimeUnit;

/**
 * A service that tracks alarm and call state and keeps the status bar overlay views.
 */
public class DeviceSecurity extends Service {
	/**
	 * Log tag for every message in this class, including those from the static methods.
	 */
	public static final String TAG = DeviceSecurity.class.getSimpleName();

	private static boolean keyguardLocked = false;
	private static boolean screenLocked = false;
    private static boolean inCall = false;
    private static boolean lockScreenShown = false;
    private static boolean wasLocked = false;
    private static Intent pendingUnlockIntent = null;
    private static boolean alreadyUnlocked = false;
    private static boolean unlockHandled = false;
    private static boolean fingerprintSkipped = false;
    private static View statusBarLockView;
    private static View statusBarBackgroundView;
    private static boolean ringing = false;
    private static boolean alarmActive = false;
    private static boolean unlockedByUser;
    private boolean serviceActive = true;
    private static long lastEventTime = -1;
    /**
     * Released and cleared only when an alarm ends; the null check there lets an alarm end arrive
     * while no lock is held.
     */
    private static PowerManager.WakeLock wakeLock;

    @Override
	public void onCreate() {
        // ALARM_ALERT marks the alarm active, and the other three deskclock actions all mark it
        // ended.
        IntentFilter alarmFilter = new IntentFilter("com.android.deskclock.ALARM_ALERT");
        alarmFilter.addAction("com.android.deskclock.ALARM_DISMISS");
        alarmFilter.addAction("com.android.deskclock.ALARM_SNOOZE");
        alarmFilter.addAction("com.android.deskclock.ALARM_DONE");
        registerReceiver(alarmReceiver, alarmFilter);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // If no TelephonyManager is returned, call-state tracking is skipped and inCall and
        // ringing stay false.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed; onCreate then
        // registers the receiver and listener again. The intent itself is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(alarmReceiver);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // LISTEN_NONE detaches the listener that onCreate attached, so call events stop
            // reaching this dead instance.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered, so clients can only start the service.
		return null;
	}

    public static boolean isAlreadyUnlocked() {
        return alreadyUnlocked;
    }

	/**
	 * Maps telephony states onto the flags. An answered incoming call goes RINGING, then OFFHOOK,
	 * then IDLE: ringing turns true, then false with inCall true, and finally both are false.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
            AppUtils.isMarketAvailable(Application.getInstance());

            switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				onRinging();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				onCallStarted();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				onCallEnded();
				break;
			default:
				// Any other state value goes to the base implementation.
				super.onCallStateChanged(state, incomingNumber);
			}
		}
	};

    private void onRinging() {
        Logger.d(TAG, "ringing");
        ringing = true;
    }

    private void onCallStarted() {
        Logger.d(TAG, "call started");
        ringing = false;
        setInCall(true);

        Logger.d(TAG, "SecurityService alreadyUnlocked is set to false by " + "call started");
        // Going off-hook forgets any earlier unlock, so isAlreadyUnlocked reports false from here
        // on.
        alreadyUnlocked = false;
    }

	private void onCallEnded() {
        Logger.d(TAG, "call ended");
        ringing = false;
        setInCall(false);

        // A finished call also forgets an earlier unlock.
        alreadyUnlocked = false;

        if (!LockerActivity.isNativeSecurityEnabled()) {
            return;
        }
    }

    /**
     * Holds only one intent; a new call overwrites the previous one, and passing null clears it.
     * The reason appears only in the log.
     */
    public static void setUnlockIntent(final Intent intent, String reason) {
        Logger.d(TAG, reason + " has added an intent to launch after unlock: " + intent);
        pendingUnlockIntent = intent;
    }

    public static boolean isUnlockedByUser() {
        Logger.d(TAG, "SecurityService isUnlockedByUser is " + unlockedByUser);
        return unlockedByUser;
    }

    /**
     * Static flag, false until first set, read back through isUnlockedByUser.
     */
    public static void setUnlockedByUser(boolean unlockedByUser) {
        Logger.d(TAG, "SecurityService isUnlockedByUser is set to " + unlockedByUser);
        DeviceSecurity.unlockedByUser = unlockedByUser;
    }

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Delivered intents match one of the four filter actions, so the action is not null
            // here.
            final String action = intent.getAction();

            if (action.equals("com.android.deskclock.ALARM_ALERT")) {
                Logger.d(TAG, "SecurityService alarm started");
                alarmActive = true;

                Logger.d(TAG, "SecurityService alreadyUnlocked is set to false by alarm started");
                alreadyUnlocked = false;

                Application.getInstance();
            } else if (action.equals("com.android.deskclock.ALARM_DISMISS") || action.equals("com.android.deskclock.ALARM_SNOOZE") || action.equals("com.android.deskclock.ALARM_DONE")) {
                Logger.d(TAG, "SecurityService alarm ended");
                alarmActive = false;

                alreadyUnlocked = false;

                LockerActivity.isNativeSecurityEnabled();

                Application.getInstance();
                // The reference is cleared after release so a later alarm end does not release the
                // same lock twice.
                if (wakeLock!=null) {
                    wakeLock.release();
                    wakeLock=null;
                }
            }
        }

    };

	/**
	 * Prepares the status bar overlay views and closes the system dialogs, unless the device is
	 * secure and has enrolled fingerprints on Android 6.0 or later.
	 * 
	 * @param reason
	 *            will print in the log the component name that called it. For
	 *            debugging.
	 */
	@SuppressWarnings ("deprecation")
    public static void lockStatusBar(final Context context, String reason, boolean evenInCall) {
		// Returns without touching either view. Without the fingerprint permission
		// hasEnrolledFingerprints2 is false, so the method goes on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && DeviceLockState.isDeviceSecure() && SecurityHelper.hasEnrolledFingerprints2(context)) {
			return;
		}
		// The null check makes repeat calls do nothing until unlockStatusBar clears the view.
		// evenInCall overrides the in-call skip: in a call with evenInCall false, nothing is
		// created.
		if (statusBarLockView == null && (!isInCall() || evenInCall)) {
			Logger.d(TAG, reason + " is locking the status bar");
			statusBarLockView = new View(context);

			// Full width and 25dp tall, top-aligned, not focusable and translucent.
			WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					dpToPx(context),
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			localLayoutParams.gravity = Gravity.TOP;

			// The close-system-dialogs broadcast is sent at once and again 100 ms later on the
			// scheduled executor, so a dialog opened within that window is closed by the second
			// send.
			Runnable closeDialogsTask = new Runnable() {
				@Override
				public void run() {
					context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				}
			};

			closeDialogsTask.run();
			ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(closeDialogsTask, 100, TimeUnit.MILLISECONDS);
		}

		LockerActivity activity = LockerActivity.getCurrentActivity();
		// No current locker activity counts as the status bar showing.
		boolean statusBarHidden = activity != null && activity.isStatusBarHidden();

		// Created only when absent, when the locker has not hidden the status bar and when no call
		// is active; evenInCall lifts both of the last two conditions. For example, with the bar
		// hidden and evenInCall false, no background view is made.
		if (statusBarBackgroundView == null && (!statusBarHidden || evenInCall) && (!isInCall() || evenInCall)) {
			Logger.d(TAG, reason + " is setting the status bar background");
			statusBarBackgroundView = new View(context);

            // Same 25dp top strip as the lock view, but opaque and filled with black.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    dpToPx(context),
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.OPAQUE);
			layoutParams.gravity = Gravity.TOP;
			statusBarBackgroundView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
		}
	}

	/**
	 * Drops the status bar overlay views.
	 * 
	 * @param reason
	 *            will print in the log the component name that called it. For
	 *            debugging.
	 */
	public static void unlockStatusBar(Context context, String reason) {
		// Only the references are dropped, so the next lockStatusBar call creates both views
		// again; the reason string is for the log.
		if (statusBarLockView != null) {
			Logger.d(TAG, reason + " is unlocking the status bar");
            statusBarLockView = null;
        }

        if (statusBarBackgroundView != null) {
            Logger.d(TAG, reason + " is unlocking the status bar");
            statusBarBackgroundView = null;
        }
	}

	/**
	 * Drops only the background, so the next lockStatusBar call recreates just that view and
	 * leaves the lock view as it is.
	 */
	public static void removeStatusBarBackground(Context context, String reason) {
		if (statusBarBackgroundView != null) {
			Logger.d(TAG, reason + " is removing the status bar background");
            statusBarBackgroundView = null;
        }
	}

	/**
	 * For example, a density of 2.0 gives 50 px and a density of 2.75 gives 68 px after
	 * truncation.
	 */
	private static int dpToPx(Context context) {
		// 25dp converted to pixels
		return (int) (context.getResources().getDisplayMetrics().density * 25.0F);
	}

	public static void resetAlreadyUnlocked() {
		alreadyUnlocked = false;
	}

	public static boolean isInCall() {
		return inCall;
	}

    /**
     * Short-circuits on API level first, so the fingerprint checks never run below API 23.
     */
    public static boolean isFingerprintUnlockAvailable() {
        return Build.VERSION.SDK_INT >= 23 && SecurityHelper.isFingerprintHardwareAvailable(Application.getInstance()) && SecurityHelper.hasEnrolledFingerprints2(Application.getInstance());
    }

    private static void setInCall(boolean inCall) {
		DeviceSecurity.inCall = inCall;
	}

}
