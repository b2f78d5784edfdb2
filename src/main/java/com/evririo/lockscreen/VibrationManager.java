/*
 * Vibrates for a given time when the user's vibration setting is on, and is provided as an
 * application service. onAppCreate must run before vibrate, because the preference store and key
 * are set only there; the constructor sets only the vibrator.
 */
package com.evririo.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

public class VibrationManager implements AppLifecycleListener {
	private static final String TAG = VibrationManager.class.getSimpleName();
    private SharedPreferences preferences;
    private String key;
	private Vibrator vibrator;
	
    public VibrationManager(Context context){
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * @return The application based instance of VibrationManager
     */
    @Deprecated
    public static synchronized VibrationManager getInstance(){
        return Application.getInstance().getService(VibrationManager.class);
    }

	@SuppressWarnings("deprecation")
	public synchronized void vibrate(long milliseconds){
    	// Reads the setting on every call, so changes apply at once, and a missing value counts as
    	// enabled.
    	boolean shouldVibrate = isVibrationEnabled();
    	if(shouldVibrate){
    		try {
    			vibrator.vibrate(milliseconds);
    		}catch (SecurityException e) {
        		Logger.i(TAG, "vibrate", e);
			}
    	}
	}
	
	@Override
	public void onAppCreate(@NonNull Application application) {
	    preferences = PreferenceManager.getDefaultSharedPreferences(application);
	    vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
	    key = application.getString(R.string.setting_vibrate_key);
	}
	
	private  boolean isVibrationEnabled() {
	  return preferences.getBoolean(key, true);
	}
}
