/*
 * Keeps the locker across phone calls. When a call rings or is answered while LockerActivity is
 * visible, a "restart_after_call_ends" preference is set. When the state returns to idle with that
 * flag set, the flag is cleared and LockerActivity is started again. getInstance keeps one
 * listener per process, and startListening registers it with TelephonyManager once. The static
 * context and preferences are shared, so getInstance must have run with a non-null context before
 * any static helper reads preferences.
 */
package com.evririo.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evririo.lockscreen.security.DeviceLockState;

/**
 * Custom listener to receive phone calls events.
 */
public class CallStateListener extends PhoneStateListener {

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built object to
	 * other threads.
	 */
	private static volatile CallStateListener instance;
	static SharedPreferences prefs = null;
	static Context mContext = null;
	private boolean listening = false;
    private int lastState;



    private CallStateListener(final Context context) {
        mContext = context;
	}

    public static CallStateListener getInstance(Context context) {
        if (instance == null) {
            synchronized (CallStateListener.class) {
                // Returns null while no instance exists and the caller passes a null context.
                if (instance == null && context != null) {
                    instance = new CallStateListener(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        Log.d("onCallStateChanged", "state " + state);
        switch (state) {

		case TelephonyManager.CALL_STATE_IDLE:
            if (lastState != state) {
                lastState = state;
            }

			// The flag lives in default shared preferences, so it survives the process ending
			// during a call.
			boolean restartLockerAfterCallEnds = getPrefs().getBoolean("restart_after_call_ends", false);
			if (restartLockerAfterCallEnds) {
				clearRestartAfterCall();
				Intent intent = new Intent(mContext, LockerActivity.class);
				// NEW_TASK is needed because mContext is the application context, not an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}

			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
            lastState = state;
			if (isLockerActive()) {
				setRestartAfterCall();
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
            lastState = state;


			if (isLockerActive()) {
                setRestartAfterCall();
                // Ringing sets the flag and also broadcasts an unlock through DeviceLockState;
                // off-hook only sets the flag.
                DeviceLockState.broadcastUnlock(mContext, "EvririoPhoneStateListener on phone ringing event");
            }
            // On API 21 and lower a showing locker is also finished directly, whether or not it is
            // paused.
            if (Build.VERSION.SDK_INT <= 21) {
                if (LockerActivity.getCurrentActivity() != null && LockerActivity.isShowing()) {
                    setRestartAfterCall();
                    LockerActivity.getCurrentActivity().finish();
                }
            }
            break ;
        }

	}

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        return prefs;
    }

    public static void setRestartAfterCall() {
        getPrefs().edit().putBoolean("restart_after_call_ends", true).apply();
    }

    public static void clearRestartAfterCall() {
        getPrefs().edit().putBoolean("restart_after_call_ends", false).apply();
    }

    private boolean isLockerActive() {
        LockerActivity activity = LockerActivity.getCurrentActivity();
        return activity != null && !activity.isPaused();
    }

    public synchronized void startListening(TelephonyManager manager) {
        if (!listening) {
            manager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            listening = true;
        }
    }
}
