/*
 * Listens for the "action_config_changed" broadcast, reads the "envrefresh" extra as a number and
 * asks CustomizationService, through its work queue, to reschedule its sync with that value as
 * "sync_delay".
 */
package com.evririo.lockscreen.customization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.utils.Logger;

public class CustomizationDelayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String delayAsString = null;
        String TAG = "CustomizationDelayReceiver";
        Logger.d(TAG, "onReceive()");
        // Other actions are ignored, and so is a config change that has no "envrefresh" extra.
        if(intent != null && intent.getAction().equalsIgnoreCase("action_config_changed")) {
            delayAsString = intent.getStringExtra("envrefresh");
            if(delayAsString != null) {
                Logger.d(TAG, "delay as str: " + delayAsString);
                try {
                    // The extra arrives as a String because CustomizationManager broadcasts every
                    // value as a String. Text that is not a plain long, such as "12h", throws; the
                    // error is logged and no reschedule is queued.
                    long newDelay = Long.parseLong(delayAsString);
                    Intent scheduleSyncIntent = new Intent(context, CustomizationService.class);
                    scheduleSyncIntent.setAction("reschedule_sync");
                    scheduleSyncIntent.putExtra("sync_delay", newDelay);
                    CustomizationService.enqueueWork(scheduleSyncIntent);
                } catch (Exception e) {
                    Logger.e(TAG, "Problem getting delay from intent. Given delay is: " + delayAsString);
                }
            }
        }
    }
}
