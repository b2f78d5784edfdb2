/*
 * Decides when fingerprint listening runs. On API 23 and later, updateListening creates one
 * DelegatingAuthenticator on first use. It stops that authenticator when listening is turned off,
 * when there is no hardware, or when policy disables fingerprint; otherwise it schedules a start.
 * The start runs 50 ms later on the UI thread and checks its conditions again, since the screen or
 * locker may have changed by then. getDelegate returns null until the first listening call creates
 * the authenticator.
 */
package com.evririo.lockscreen.security.fingerprint;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.security.DeviceLockState;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;

public class LockSecurityManager {
	private String TAG = "FingerprintHandler";
	private Context mContext;
	private DelegatingAuthenticator fingerprintDelegate;
	/**
	 * Set when a locker start was asked for while no locker activity was running.
	 */
	private volatile boolean startRequested;

	public LockSecurityManager(Context context) {
		mContext = context;
	}

	public void updateListening(boolean listen) {
		if (Build.VERSION.SDK_INT >= 23) {
			// This setting only decides whether initSecurityType runs; that method only logs.
			boolean isSecurityTypeClock = Application.getInstance().getSettings().securitySettings.fingerprintSecurity.get();

			if (listen && SecurityHelper.isFingerprintHardwareAvailable(mContext)) {
				if (isSecurityTypeClock) {
					SecurityHelper.initSecurityType(mContext);
				}

				if (fingerprintDelegate == null) {
					fingerprintDelegate = new DelegatingAuthenticator(mContext);
				}

				if (DeviceLockState.isFingerprintDisabledByPolicy()) {
					// A policy block stops any running authentication and skips scheduling a new
					// one.
					fingerprintDelegate.stopAuthentication();
					return;
				}

				// Starts only on an interactive screen, and only when the native lock is not
				// engaged or native security is off. For example, with the screen on, the device
				// natively locked and native security enabled, nothing is scheduled.
				if (isScreenInteractive() && (!DeviceLockState.isNativeDeviceLocked() || !AppUtils.isNativeSecurityEnabled())) {
					scheduleAuthentication();
				}
			} else if (fingerprintDelegate != null) {
				fingerprintDelegate.stopAuthentication();
			}
		}
	}

	/**
	 * Starts authentication after a short delay, if the screen is interactive and the locker is showing.
	 */
	private void scheduleAuthentication() {
		ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delegate, screen and locker are all checked again at run time, so a screen
				// turned off within the 50 ms gets no start.
				if (fingerprintDelegate != null && isScreenInteractive() && LockerActivity.isShowing()) {
					fingerprintDelegate.startAuthentication();
				}
			}
		}, 50L);
	}

	public boolean isScreenInteractive() {
		final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		boolean result = powerManager.isInteractive();
		Logger.logFormatted(TAG, "--> Is screen interactive? %b", result);
		return result;
	}

	public void setStartRequested(boolean requested) {
		startRequested = requested;
	}

	public AuthenticationDelegate getDelegate() {
		return fingerprintDelegate;
	}
}
