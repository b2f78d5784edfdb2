/*
 * Passes each system minute-tick broadcast to a WidgetManager as a request to update its data. The
 * manager is held weakly, so this receiver does not keep it alive. After unregister, ticks are
 * ignored.
 */
package com.evririo.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.widgets.WidgetManager;

import java.lang.ref.WeakReference;

public class TimeTickReceiver extends BroadcastReceiver {
    private static final String TAG = TimeTickReceiver.class.getSimpleName();
    private WeakReference<WidgetManager> managerRef;

    public TimeTickReceiver(final WidgetManager manager) {
    	managerRef = new WeakReference<WidgetManager>(manager);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_TIME_TICK) && managerRef != null) {
        	final WidgetManager manager = managerRef.get();
        	if (manager != null) {
        		manager.requestUpdateData();
    	    }
        }
    }
    
    public void unregister() {
        Logger.d(TAG, "unRegister() - turning mLockerActivity to null.");
        // Only drops the manager reference; it does not unregister the receiver from any Context.
        managerRef = null;
    }

}
