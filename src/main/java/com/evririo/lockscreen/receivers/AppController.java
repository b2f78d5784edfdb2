/*
 * Handles enable, disable and status-request broadcasts for the locker. Enable and disable change
 * the locker state only when the result differs from the current state, and a force_disable
 * preference overrides any enable. Every received intent, handled or not, ends with a
 * STATUS_RESPONSE broadcast carrying the resulting state.
 */
package com.evririo.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.Application.From;
import com.evririo.lockscreen.ScreenBroadCastReciever;
import com.evririo.lockscreen.utils.Logger;

import java.text.MessageFormat;

public class AppController extends BroadcastReceiver {
	final static private String TAG = AppController.class.getSimpleName();

	@Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	    Application app = Application.getInstance();
	    final boolean currentState = app.isLockerEnabled();
        final boolean forceDisable = preferences.getBoolean("force_disable", false);

		Logger.d(TAG, MessageFormat.format("onReceive: intent={0} currentState={1} forceDisable={2}",
				intent,
				currentState,
				forceDisable));

        String action = intent.getAction();
		// Stays null for status requests and unknown actions, so those skip the state change and
		// only get the response.
		Boolean requestedEnable = null;
        if ("com.evririo.lockscreen.ENABLE".equals(action)) { // Enable
			Logger.i("StartApi","enableStartApp ++++++");
			requestedEnable = true;
        } else if ("com.evririo.lockscreen.DISABLE".equals(action)) { // Disable
			Logger.i("StartApi","disableStartApp ++++++");
			requestedEnable = false;
        } else if ("com.evririo.lockscreen.STATUS_REQUEST".equals(action)) { // Query
			Logger.i("StartApi","queryStartApp ++++++");
		}
		else
			Logger.e(TAG, "unhandled action: " + intent);

		if (null != requestedEnable) {
			// force_disable wins: ENABLE with force_disable true gives false, so an already
			// disabled locker stays untouched.
			final boolean newState = requestedEnable && !forceDisable;
			if (newState != currentState) {
				From source = parseSource(intent);
				app.setLockerEnabled(newState ? ActivationMode.ACTIVE : ActivationMode.DISABLED, source, true);

				// Only an enable whose source is INITIAL_DELAY also triggers the device-readiness
				// launch.
				boolean waitingForDevice = newState && (source == From.INITIAL_DELAY);
				if(waitingForDevice) {
					ScreenBroadCastReciever.launchStartConsideringDeviceReady2(context.getApplicationContext());
				}
			}
		}

		Intent response = new Intent("com.evririo.lockscreen.STATUS_RESPONSE");
		response.putExtra("STATUS", app.isLockerEnabled());
		context.sendBroadcast(response);
    }

	@NonNull
	private static From parseSource(@NonNull Intent intent) {
		// The extra carries a From ordinal. A missing extra defaults to EXTERNAL, and an
		// out-of-range value such as -1 or values().length also maps to EXTERNAL instead of
		// throwing.
		int id = intent.getIntExtra("com.evririo.lockscreen.EXTRA_SOURCE", From.EXTERNAL.ordinal());
		if((id < 0) || (id >= From.values().length)) {
			return From.EXTERNAL;
		} else {
			return From.values()[id];
		}
	}
}
