/*
 * Applies ad settings from a broadcast whose action equals action_config_changed, ignoring case.
 * The interstitial display time goes only to the in-memory AdHolder. The enabled flag and the
 * per-counter maximums go to both AdHolder and the default shared preferences. The delay between
 * ads goes only to preferences, where AdHolder.updateCounter reads it. All preference writes are
 * batched in one editor and applied once at the end.
 */
package com.evririo.lockscreen.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.utils.Logger;

public class AdConfigReceiver extends BroadcastReceiver {

    private static final String TAG = AdConfigReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("action_config_changed")) {

            String extra = intent.getStringExtra("inerstitial_display_time");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // -1 means "no value". Long.parseLong throws NumberFormatException for a missing
            // (null) or malformed extra, so either case leaves -1 and the setter is skipped. An
            // explicit -1 is ignored the same way.
            long val = -1;
            try {
                val = Long.parseLong(extra);
            } catch (NumberFormatException e) {
                Logger.w(TAG, "'problem parsing the value: "+extra);
            }

            if(val != -1) {
                AdHolder.getInstance().setDisplayIntervalMillis(val);
            }

            extra = intent.getStringExtra("is_ad_enabled");
            boolean value = Boolean.parseBoolean(extra);

            // The check is on the raw string because Boolean.parseBoolean(null) returns false.
            // Without it, a broadcast that lacks this extra would switch ads off.
            if(extra != null)
            {
                AdHolder.getInstance().setEnabled(value);
                editor.putBoolean("is_ad_enabled", value);
            }

            // Reads ad_max_value_for_event_1, then _2 and so on, and stops at the first missing
            // key, so a gap ends the scan. A non-numeric value is logged and skipped, and the scan
            // continues with the next id.
            int counterId = 1;
            while((extra = intent.getStringExtra("ad_max_value_for_event_" + counterId)) != null)
            {
                try
                {
                    int maxValueForCounter = Integer.parseInt(extra);
                    AdHolder.getInstance().setMaxValue(counterId, maxValueForCounter);
                    editor.putInt("ad_max_value_for_event_" + counterId, maxValueForCounter);
                }
                catch(NumberFormatException e)
                {
                    Logger.w(TAG, "Problem parsing ad max value: " + extra);
                }
                counterId++;
            }

            extra = intent.getStringExtra("delay_between_ads");
            try {
                // The value is in hours: AdHolder multiplies it by 3600000, so 24 means one day.
                // On failure val is reset to -1 so that the display-time value parsed above cannot
                // pass the check below.
                val = Long.parseLong(extra);
            } catch (NumberFormatException e) {
                Logger.w(TAG, "problem parsing the delay between ads value: " + extra);
                val = -1L;
            }
            if (val != -1L)
            {
                editor
                        .putLong("delay_between_ads", val);
            }

            editor.apply();
        }
    }
}
