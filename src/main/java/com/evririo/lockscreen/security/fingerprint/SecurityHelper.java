/*
 * Wraps FingerprintManager for API 23 and later. Static helpers check permission, hardware and
 * enrolment, while an instance both starts and stops authentication and receives its callbacks.
 * Each start makes a fresh CancellationSignal, and stop cancels it and marks the run canceled.
 * Error and help texts go to one reused toast while the app is in the foreground. Success marks
 * the locker as unlocked by fingerprint and finishes it when it is showing with an inactive
 * slider. The FingerprintManager is cached in a static field shared by all instances.
 */
package com.evririo.lockscreen.security.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.security.DeviceLockState;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.utils.Logger;

@TargetApi (Build.VERSION_CODES.M)
public class SecurityHelper extends FingerprintManager.AuthenticationCallback implements AuthenticationDelegate {

    private static final String TAG = SecurityHelper.class.getSimpleName();

    private final Context context;
	private static boolean fingerprintChecked = false;
	private boolean mCanceled;
	private CancellationSignal cancellationSignal;
	private static FingerprintManager fingerprintManager;
    private Toast toast;

    @TargetApi (Build.VERSION_CODES.M)
    public SecurityHelper(Context appContext) {
		context = appContext;
        cancellationSignal = new CancellationSignal();
        // One toast, created with empty text, is reused, so each message replaces the text instead
        // of queueing another toast.
        toast = Toast.makeText(Application.getInstance(), "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

	public static FingerprintManager getFingerprintManager() {
		// Fetched lazily from the Application context and kept for every later call.
		if (fingerprintManager == null) {
			fingerprintManager = (FingerprintManager) Application.getInstance().getSystemService(Context.FINGERPRINT_SERVICE);
		}
		return fingerprintManager;
	}
	@TargetApi (Build.VERSION_CODES.M)
	public static boolean isFingerprintHardwareAvailable(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				// Without the permission, or when the lookup throws, the result is false and the
				// error is only logged.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
					return getFingerprintManager().isHardwareDetected();
				}
			} catch (Exception e) {
				Logger.i(TAG, "Error: " + e);
			}
		}

		return false;
	}

    @Override
	public void startAuthentication() {
		// Reset first so isCanceled reflects this run and not a previous stop.
		mCanceled = false;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
			try {
                // A signal stays canceled once cancelled, so each run needs its own.
                cancellationSignal = new CancellationSignal();
				getFingerprintManager().authenticate(null, cancellationSignal, 0, this, null);
			} catch (Exception e) {
				Logger.i(TAG, "Error: " + e);
			}
		}
	}

    @Override
	public void stopAuthentication() {
        if(cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        // Clearing the field means a second stop call skips cancel and only sets the flag again.
        cancellationSignal = null;
		mCanceled = true;
	}

	// Only logs: when the permission is granted, the device is secure and fingerprints are
	// enrolled, it calls the warning check, which looks at hardware and enrolment once more.
	public static void initSecurityType(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
			if (DeviceLockState.isDeviceSecure()) {
				if (hasEnrolledFingerprints2(context)) {
					logSecurityTypeWarning();
				}
			}
		}
	}

	private static void logSecurityTypeWarning() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean isSecure = isFingerprintHardwareAvailable(Application.getInstance()) && hasEnrolledFingerprints2(Application.getInstance());
			if (!isSecure) {
				Logger.d(TAG, "setSecurityType3 The Fingerprint isn't verify");
			}
		}
	}

	public static boolean hasEnrolledFingerprints2(Context context) {
		// True when the fingerprint permission is granted and at least one fingerprint is enrolled
		boolean result = false;
		try {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
				result = getFingerprintManager().hasEnrolledFingerprints();
			}
		} catch (Exception e) {
			// Any failure leaves the result false, the same as having no enrolment.
			Logger.i(TAG, "Error: " + e);
		}

		return result;
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		super.onAuthenticationError(errorCode, errString);
		Logger.d(TAG, "onAuthenticationError() - error code = " + errorCode + ", err: " + errString.toString());
		// Code 5 only marks the run canceled and shows nothing; every other error text is shown to
		// the user.
		if (errorCode == 5) {
			mCanceled = true;
		} else {
			showMessage(errString);
		}
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Logger.i(TAG, "Help: " + helpString.toString());
        // Help text, such as a partial or dirty-sensor read, is shown the same way as errors.
        showMessage(helpString);
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		super.onAuthenticationSucceeded(result);
		Logger.d(TAG, "onAuthenticationSucceeded() - result = " + result + ", Finishing LockerActivity");
        //Reporting to Analytics
        GA.getInstance(context).reportFingerprintUnlock();

        LockerActivity activity = LockerActivity.getCurrentActivity();
        // Set before the finish check, so it holds even when the lock screen stays open.
        LockerActivity.setUnlockedViaFingerprint(true);
		if (shouldFinishActivity() && activity != null) {
            // Finish the lock screen
			Logger.d(TAG,"onAuthenticationSucceeded() - finish instance!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
			activity.finish();
		} else {
            // When the locker is not finished, any leftover error toast is removed.
            cancelToast();
        }
	}

	private boolean shouldFinishActivity() {
        LockerActivity.getCurrentActivity();
        SliderPanel sliderPanel = LockerActivity.getSliderPanel();
		// If the locker is not showing, no slider panel exists or the panel reports itself active,
		// the lock screen is left open.
		return LockerActivity.isShowing() && sliderPanel != null && !sliderPanel.isActive();
	}

    private void showMessage(CharSequence text) {
        // No toast is shown while the app is in the background.
        if (!Application.getInstance().isAppInBackground()) {
            toast.setText(text);
            toast.show();
        }
    }

    public void cancelToast() {
        toast.cancel();
    }

    @Override
    public void dismiss() {
        // Only hides the toast; authentication keeps running until stopAuthentication is called.
        cancelToast();
    }

    @Override
	public boolean isCanceled() {
		return mCanceled;
	}
}
