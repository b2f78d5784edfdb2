/*
 * Handles install referrer broadcasts. Every broadcast is first forwarded to the application's
 * module manager when the application instance exists. Only the first INSTALL_REFERRER broadcast
 * is processed, which is enforced by a flag in a private preferences file named after the package.
 * The raw referrer string is saved, then URL-decoded and split into key=value pairs. Keys from
 * utmParamNames are stored in the utm_prefs file, and an analytics call follows when that file
 * holds data.
 */
package com.evririo.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Receives the install referrer once and stores its UTM parameters
 */
public class ReferralReceiver extends BroadcastReceiver {

    private static final String TAG = "ReferrerIM";

    /**
     * Used both as the preferences file name and as the boolean key inside it.
     */
    private static final String receivedUtmFlagKey =
            "is_received_utm_before_" + LockerActivity.class.getPackage().getName();

    public static final List<String> utmParamNames = Arrays.asList(
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content",
            "utm_campaign"
    );

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "Receive referrer");
        final Application application = Application.getInstance();
        if (application != null) {
            application.getModuleManager().onReferralReceive(context, intent);
        }
        SharedPreferences utmReceivedSharedPrefs = context.getSharedPreferences(
                receivedUtmFlagKey, Context.MODE_PRIVATE);

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")
                && !utmReceivedSharedPrefs.getBoolean(receivedUtmFlagKey, false)) {
            SharedPreferences.Editor editor = utmReceivedSharedPrefs.edit();
            // The flag is set before the extras are checked, so a broadcast that later fails or
            // lacks a referrer still marks the referrer as received.
            editor.clear();
            editor.putBoolean(receivedUtmFlagKey, true);
            editor.apply();

            SharedPreferences sharedPrefs = context.getSharedPreferences("utm_prefs",
                    Context.MODE_PRIVATE);
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Touches the extras so a malformed bundle fails here
                    extras.containsKey(null);
                }
            } catch (Exception e) {
                // A bundle that throws when read ends handling without saving any UTM data.
                return;
            }
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.length() == 0) {
                Logger.d(TAG, "Error: couldn't find \"referrer\" extra!");
                return;
            }
            Logger.d(TAG, "Get referrer : " + referrer + ";");
            SharedPreferences.Editor utmEditor = sharedPrefs.edit();
            // Clearing drops values from any earlier save, so utm_prefs holds only this referrer's
            // data.
            utmEditor.clear();
            // Stores the raw, still encoded referrer. A data URI with a path overwrites it just
            // below.
            utmEditor.putString("referrer_data", referrer);
            referrer = Uri.decode(referrer);

            if (intent.getData() != null && intent.getData().getPath() != null) {
                utmEditor.putString("referrer_data", intent.getData().getPath());
                Logger.d(TAG, "referrer_data = " + intent.getData().getPath());
            }

            // Example: "utm_source=google&utm_medium=cpc&x=1" stores utm_source=google and
            // utm_medium=cpc. x is skipped because it is not a UTM name. "utm_term=a=b" splits
            // into three items and is also skipped.
            for (String param : referrer.split("&")) {
                if (param.length() > 0) {
                    String[] items = param.split("=");
                    if (items.length == 2) {
                        String key = items[0];
                        String value = items[1];
                        if (utmParamNames.contains(key)) {
                            Logger.debugFormat(TAG, "found expected param: key=%s value=%s", key, value);

                            utmEditor.putString(key, value);
                        }
                    }
                }
            }

            utmEditor.apply();
            Logger.d(TAG, "Success saving into preference!");
            // apply() updates the in-memory preferences at once, so getAll already sees the values
            // written above.
            if (!sharedPrefs.getAll().isEmpty()) {
                // Report to analytics when UTM data was stored
                GA.getInstance(context).onUnlockEnd();
            }
        }
    }
}
