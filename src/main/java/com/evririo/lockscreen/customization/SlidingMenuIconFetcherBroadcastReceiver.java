/*
 * Receives broadcasts and, for the sliding menu request action only, copies the incoming extras
 * into an intent for SlidingMenuIconFetcherIntentService and queues it as background work.
 */
package com.evririo.lockscreen.customization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.utils.Logger;

public class SlidingMenuIconFetcherBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d("SlidingMenuBroadcastReceiver", "onReceive with action: " + action);
        // The action is compared ignoring case, and every other action is logged and ignored.
        if(action.equalsIgnoreCase("com.evririo.lockscreen.SLIDING_MENU_REQUEST")) {
            Intent iconFetcherServiceIntent = new Intent(context, SlidingMenuIconFetcherIntentService.class);
            // putExtras copies all extras of the broadcast, so the service gets the same keys the
            // sender set.
            iconFetcherServiceIntent.putExtras(intent);
            Logger.d("SlidingMenuBroadcastReceiver", "SlidingMenuIconFetcherBroadcastReceiver.onReceive() - " +
                    "sending intent!!");
            SlidingMenuIconFetcherIntentService.enqueueWork(iconFetcherServiceIntent);
        }
    }

}
