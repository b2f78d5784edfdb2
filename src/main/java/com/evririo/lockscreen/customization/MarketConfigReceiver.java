/*
 * Copies market configuration sent by broadcast into the default shared preferences. Only an
 * intent whose action equals action_config_changed, ignoring case, is processed. Each of nine
 * string extras is written under a preference key when it is non-empty, and one apply call at the
 * end commits all the edits together. Missing or empty extras leave the stored value unchanged
 * rather than clearing it.
 */
package com.evririo.lockscreen.customization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evririo.lockscreen.utils.Logger;

public class MarketConfigReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Logger.d("MarketBroadcastReceiver", "onReceive with action: " + action);

        // Any other action is logged and otherwise ignored.
        if (action.equalsIgnoreCase("action_config_changed")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // The first five extras are stored under camelCase keys that differ from their extra
            // names; for example, market_use_google is written as marketUseGoogle.
            String googleLinkBehaviour = intent.getStringExtra("market_use_google");
            String inAppBrowser = intent.getStringExtra("market_use_in_app_browser");
            String extraParamPolicy = intent.getStringExtra("market_use_extra_params");
            String themePolicy = intent.getStringExtra("market_theme_url");
            String pluginPolicy = intent.getStringExtra("market_plugins_url");
            String marketThemes = intent.getStringExtra("market_use_themes");
            String marketRate = intent.getStringExtra("market_use_rating");
            String marketShare = intent.getStringExtra("market_use_share");
            String marketUseApk = intent.getStringExtra("market_use_apk");

            Logger.d("MarketBroadcastReceiver", "onReceive() - "
                    + "Content control: "
                    + "Themes = " + marketThemes
                    + " Rate = " + marketRate
                    + " Share = " + marketShare
                    + " RSS = " + marketUseApk);

            if (!TextUtils.isEmpty(googleLinkBehaviour)) {
                editor.putString("marketUseGoogle", googleLinkBehaviour);
            }

            if (!TextUtils.isEmpty(inAppBrowser)) {
                editor.putString("marketUseInAppBrowser", inAppBrowser);
            }

            if (!TextUtils.isEmpty(extraParamPolicy)) {
                editor.putString("marketUseExtraParams", extraParamPolicy);
            }

            if (!TextUtils.isEmpty(themePolicy)) {
                editor.putString("marketThemeUrl", themePolicy);
            }

            if (!TextUtils.isEmpty(pluginPolicy)) {
                editor.putString("marketPluginsUrl", pluginPolicy);
            }

            // The last four extras are stored under the same key as their extra name; for example,
            // market_use_rating is written as market_use_rating.
            writeToPreferences(editor, "market_use_themes", marketThemes);
            writeToPreferences(editor, "market_use_rating", marketRate);
            writeToPreferences(editor, "market_use_apk", marketUseApk);
            writeToPreferences(editor, "market_use_share", marketShare);

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, without reporting any failure.
            editor.apply();
        }
    }

    /**
     * Write the value to the shared preferences if it's not empty
     *
     * @param editor shared preferences editor to write to
     * @param marketThemes the preference key to write
     * @param themePolicy the value to write
     */
    private void writeToPreferences(SharedPreferences.Editor editor, String marketThemes,
            String themePolicy) {
        // TextUtils.isEmpty treats null and empty values alike and skips both, so this can only
        // add or overwrite a key, never remove one.
        if (!TextUtils.isEmpty(themePolicy)) {
            Logger.d("MarketBroadcastReceiver",
                    "writeToSharedPreferencesIfNeeded() - key: " + marketThemes + " value: " +
                            themePolicy);
            editor.putString(marketThemes, themePolicy);
        }
    }
}
