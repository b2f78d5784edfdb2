/*
 * Receives report broadcasts and forwards their extras to GA as a banner action. Only the report
 * action, matched case-insensitively and carrying extras, is handled; other intents are ignored.
 */
package com.evririo.lockscreen.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evririo.lockscreen.utils.Logger;

/**
 * The class in charge of dispatching the statistics request by the intent received
 *
 */
public class ReportsReceiver extends BroadcastReceiver {

    private static final String TAG = ReportsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        Logger.d(TAG, "onReceive() - action = " + action);
        // TextUtils.isEmpty also covers a null action, so intents without an action return before
        // any comparison.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equalsIgnoreCase("com.evririo.lockscreen.report.action") && bundle != null) {
            // Bundle.getString returns null for a missing key, so absent extras are forwarded as
            // null values rather than rejected.
            String category = bundle.getString("category_key");
            String event = bundle.getString("event_key");
            String val4 = bundle.getString("fourth_level_value");
            String val5 = bundle.getString("fifth_level_value");
            String val7 = bundle.getString("seventh_level_value");

            String packageName = bundle.getString("package_name");
            Logger.d(TAG, "category = " + category + " \n event = " + event + " packageName = " + packageName
                    + " \n val4 = " + val4 + " \n val5: " + val5 + "\n val6 =  val7 = " + val7);
            // Both flags are passed as true, in the setSessionControl and nonInteractive positions
            // of trackBannerAction.
            GA.getInstance(context).trackBannerAction(category, event, packageName,
                    val4, val5, val7, true, true);
        }
    }
}
