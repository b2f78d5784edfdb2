/*
 * Records a newer recommendation version received by broadcast. When the string extra parses to a
 * version greater than the stored one, it stores that version and sets is_recommendation_needed.
 */
package com.evririo.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RecommendationVersionReceiver extends BroadcastReceiver {

    /**
     * Fetched on the first broadcast that needs it and kept in a static field for later
     * broadcasts.
     */
    private static SharedPreferences recommendationPrefs = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getStringExtra(
                "last_synced_recommendation_version") != null) {
            int latestRecommendationVersion = -1;
            try {
                latestRecommendationVersion = Integer.parseInt(intent.getStringExtra(
                        "last_synced_recommendation_version"));

            } catch (NumberFormatException e) {
            }
            // -1 marks a missing or unparsable value, so an extra of "abc" is ignored.
            if (latestRecommendationVersion != -1) {
                if (recommendationPrefs == null) {
                    recommendationPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
                int lastSyncedRecommendationVersion = recommendationPrefs.getInt(
                        "last_synced_recommendation_version", -1);
                // Only strictly newer versions count. With 3 stored, an incoming 5 stores 5 and
                // sets the flag, while 3 or 2 changes nothing.
                if (latestRecommendationVersion > lastSyncedRecommendationVersion) {
                    SharedPreferences.Editor edit = recommendationPrefs.edit();
                    edit.putInt("last_synced_recommendation_version",
                            latestRecommendationVersion);
                    edit.putBoolean("is_recommendation_needed", true);
                    edit.apply();
                }
            }
        }
    }
}
