/*
 * Stores a flag for the V theme from a config-changed broadcast. The string extra
 * "is_vtheme_enabled" is parsed so that "true" in any letter case becomes true and anything else
 * false. The result goes into default shared preferences under the same key. Other actions, or a
 * missing extra, leave the preference unchanged.
 */
package com.evririo.lockscreen.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.utils.Logger;

/**
 * Broadcast receiver that stores whether the V theme is enabled.
 */
public class ShowHideVThemeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("ShowHideVThemeBroadcastReceiver", "onReceive with: " + intent);
        String action = intent.getAction();
        if ((action != null) && action.equalsIgnoreCase("action_config_changed")){
            String isVThemeEnabledStr = intent.getStringExtra("is_vtheme_enabled");
            if (isVThemeEnabledStr != null){
                try {
                    Boolean isEnabled = Boolean.valueOf(isVThemeEnabledStr);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("is_vtheme_enabled", isEnabled);
                    // apply() writes asynchronously, so a reader immediately afterwards may still
                    // see the old value.
                    editor.apply();
                }
                catch (Exception e) {
                    Logger.e("ShowHideVThemeBroadcastReceiver", "Problem getting boolean from: " + isVThemeEnabledStr, e);
                }
            }
        }
    }
}
