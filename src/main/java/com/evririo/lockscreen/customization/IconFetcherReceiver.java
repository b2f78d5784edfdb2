/*
 * Forwards each "action_config_changed" broadcast, with all its extras, to the
 * IconFetcherIntentService work queue.
 */
package com.evririo.lockscreen.customization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.utils.Logger;

public class IconFetcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        final String action = intent.getAction();
        Logger.d("IconFetcher", "onReceive with action: " + action);
        if (action.equalsIgnoreCase("action_config_changed")) {
            final Intent iconFetcherServiceIntent = new Intent(context, IconFetcherIntentService.class);
            // All broadcast extras are copied, so the service sees the same key/value params that
            // CustomizationManager broadcast.
            iconFetcherServiceIntent.putExtras(intent);
            IconFetcherIntentService.enqueueWork(iconFetcherServiceIntent);
        }
    }
}
