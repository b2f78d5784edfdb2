/*
 * Converts server on/off settings for plugins into string-valued bundle entries, and applies such
 * entries back onto plugins through preferences. createPluginBundle writes each flag under keys
 * built from the app name plus an optional plugin id. applyPluginState reads the flags back using
 * a key derived from the plugin and hands them to applyStateFlags. That method enables or disables
 * the plugin, records the user-level flags and reports to analytics. All preference writes from
 * one call go through a single editor that is applied once at the end.
 */
package com.evririo.lockscreen.plugins.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.settings.PluginInterface;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.widgets.RegularPersistenceData;
import com.evririo.start.server.recommender.model.OnOffApp;
import com.brilerex.plugin.util.PluginKeys;

public class PluginStateApplier {
    private static final String TAG = PluginStateApplier.class.getSimpleName();
    @NonNull
    private final Context context;
    @NonNull
    private final SharedPreferences prefs;

    /**
     * Package-private. The context is used to build the plugin interface key and to change plugin
     * settings.
     */
    PluginStateApplier(@NonNull final Context appContext, @NonNull final SharedPreferences prefs) {
        context = appContext;
        this.prefs = prefs;
    }

    /**
     * @param onOffApp plugin state settings
     * @return bundle for plugin parameters
     */
    @NonNull
    public static Bundle createPluginBundle(@NonNull final OnOffApp onOffApp) {
        // For example, name "weather" with plugin id 7 gives "weather_7" and keys such as
        // "is_weather_7_enabled". A null plugin id gives just "weather".
        final String appName = onOffApp.getName() + (onOffApp.getPluginID() == null
                                                                   ?
                                                                   "" : "_" + onOffApp.getPluginID());
        final Bundle bundle = new Bundle();
        // Enforcing is true only when the probability is exactly 100, and a null probability
        // throws NullPointerException.
        bundle.putString(String.format("is_enforcing_%s", appName),
                (onOffApp.getProbability().doubleValue() == 100) + "");
        // Boxed flags are joined into strings, so a null flag becomes the text "null", which
        // Boolean.valueOf later reads as false.
        bundle.putString(String.format("is_%s_enabled", appName),
                onOffApp.isEnable() + "");
        bundle.putString(PluginKeys.buildEnabledForUserKey(appName),
                onOffApp.isToggle() + "");
        bundle.putString(String.format("is_%s_visible", appName),
                onOffApp.isVisible() + "");
        bundle.putString(String.format("plugin_%s_id", appName), onOffApp.getPluginID() == null ?
                                                                 "" : onOffApp.getPluginID().toString());

        // These extra keys use only the bare name, not the plugin id, and are written only for
        // non-null flags. The null check also keeps putBoolean from unboxing a null flag.
        if (onOffApp.isEnable() != null) {
            bundle.putString(RegularPersistenceData.getEnabledKeyFormat(onOffApp.getName()),
                    onOffApp.isEnable() + "");

            //special for search entry
            bundle.putBoolean(String.format("search_entry_enabled_%s", onOffApp.getName()),
                    onOffApp.isEnable());
        }
        if (onOffApp.isVisible() != null) {
            bundle.putString(RegularPersistenceData.getVisibleKeyFormat(onOffApp.getName()),
                    onOffApp.isVisible() + "");
        }
        if (onOffApp.isToggle() != null) {
            bundle.putString(RegularPersistenceData.getToggleKeyFormat(onOffApp.getName()),
                    onOffApp.isToggle() + "");
        }
        // The bare name also maps to the enabled text, which is "null" when the flag is unset.
        bundle.putString(onOffApp.getName(), onOffApp.isEnable() + "");
        return bundle;
    }

    public void applyPluginState(@NonNull final ILockScreenPlugin plugin,
                                 @NonNull final Bundle bundle) {
        // The key must match the appName that createPluginBundle built; if it does not, no entries
        // are found and nothing changes.
        final String key = PluginKeys.getPluginKey(new PluginInterface(context, plugin));
        applyStateFlags(bundle.getString(String.format("is_enforcing_%s", key)),
                bundle.getString(String.format("is_%s_enabled", key)),
                bundle.getString(PluginKeys.buildEnabledForUserKey(key)),
                bundle.getString(String.format("is_%s_visible", key)),
                plugin, key);
    }

    private void applyStateFlags(@Nullable final String isEnforcingContentAsStr,
                                 @Nullable final String isEnabledAsStr,
                                 @Nullable final String isEnabledForUserAsStr,
                                 @Nullable final String isVisibleInSettingsAsStr,
                                 @NonNull final ILockScreenPlugin plugin,
                                 @NonNull final String key) {
        // Visibility alone does not cause an update. When the enforcing, enabled and user-enabled
        // texts are all absent, nothing is logged or written.
        if (isEnforcingContentAsStr == null && isEnabledAsStr == null &&
                isEnabledForUserAsStr == null) {
            return;
        }

        Logger.log(TAG,
                "setPluginState: plugin=[%s], key=[%s], isEnforcingContentAsStr=[%s], isEnabledAsStr=[%s], isEnabledForUserAsStr=[%s], isVisibleInSettingsAsStr=[%s]",
                plugin, key, isEnforcingContentAsStr, isEnabledAsStr, isEnabledForUserAsStr,
                isVisibleInSettingsAsStr);

        // A missing enforcing text counts as not enforcing.
        final boolean isEnforcingContent =
                isEnforcingContentAsStr != null ? Boolean.valueOf(isEnforcingContentAsStr) : false;

        // only edit prefs, and write changes only once
        final SharedPreferences.Editor editor = prefs.edit();
        try {
            if (isEnabledAsStr != null) {
                final boolean isEnabled = Boolean.valueOf(isEnabledAsStr);

                // when not enforcing content, don't change value if the plugin is enabled at the user level
                String userEnabledKey = PluginKeys.getPluginUserEnabledKeyByPackage(plugin);
                // The package-based key is checked first, and the other key only when the first
                // reads false. userEnabledKey therefore names the last key checked: the first key
                // if it was true, otherwise the second.
                boolean isUserEnabled = prefs.getBoolean(userEnabledKey, false);
                // fall back to the other user enabled key when the first one is not set
                if (!isUserEnabled) {
                    userEnabledKey = PluginKeys.getPluginUserEnabledKey(plugin);
                    isUserEnabled = prefs.getBoolean(userEnabledKey, false);
                }

                // The server state wins when it is enforcing or when the user has not enabled the
                // plugin. With enforcing false and user-enabled true, the plugin is left as it is.
                // With enforcing false and user-enabled false, the server value is applied and the
                // user flag is cleared.
                final boolean isEnforcedState = isEnforcingContent || !isUserEnabled;
                if (isEnforcedState) {
                    PluginSettings.setPluginEnabled(context, plugin, isEnabled, false);
                    editor.putBoolean(userEnabledKey, false);
                }

                // Send analytics
                final GA analytics = LockerActivity.getAnalytics();
                // Analytics is reported whether or not the state was applied. A plugin without an
                // id is reported as "Add new", and nothing is sent when there is no analytics
                // instance.
                String id = plugin.getPluginId();
                if (null == id) {
                    id = "Add new";
                }
                if (null != analytics) {
                    analytics.reportPluginActiveByConfig(id, isEnabled);
                }
            }

            // When the enabled-for-user text is absent, the stored flag is removed rather than
            // left with its old value.
            if (isEnabledForUserAsStr != null) {
                final boolean isEnabledForUser = Boolean.valueOf(isEnabledForUserAsStr);
                editor.putBoolean(PluginKeys.getPluginEnabledForUserKey(plugin), isEnabledForUser);
            }
            else {
                editor.remove(PluginKeys.getPluginEnabledForUserKey(plugin));
            }

            // Visibility is stored under the same "is_%s_visible" format used in the bundle,
            // filled with the plugin key.
            if (isVisibleInSettingsAsStr != null) {
                editor.putBoolean(String.format("is_%s_visible", key),
                        Boolean.parseBoolean(isVisibleInSettingsAsStr));
            }
        }
        finally {
            // apply() runs in finally, so edits made before an exception are still written
            // asynchronously.
            editor.apply();
        }
    }
}
