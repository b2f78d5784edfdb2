package com.evririo.lockscreen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.brilerex.plugin.util.PluginKeys;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;

/**
 * The stored settings of the plugins, in the default preferences under the keys of
 * {@link PluginKeys}: whether each plugin is enabled, whether the user chose that, whether its
 * notifications are on and whether it shows in the settings.
 */
public final class PluginSettings {

    private PluginSettings() {
    }

    @NonNull
    public static SharedPreferences getSharedPreferences(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(@NonNull Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * The stored enabled state; a plugin never set is enabled when it is allowed by default.
     */
    public static boolean isPluginEnabled(@NonNull Context context, @NonNull ILockScreenPlugin plugin) {
        return getBoolean(context, PluginKeys.getStateKeyName(plugin), plugin.isAllowedByDefault());
    }

    /**
     * Whether an enabled state was ever stored for the plugin.
     */
    public static boolean isPluginStateStored(@NonNull Context context, @NonNull ILockScreenPlugin plugin) {
        return getSharedPreferences(context).contains(PluginKeys.getStateKeyName(plugin));
    }

    /**
     * Stores the plugin's enabled state, and whether the user set it (a state the user chose is
     * not changed by automatic enabling, see MusicPlayerPlugin and PluginStateApplier). The
     * plugin object itself is not changed.
     */
    public static void setPluginEnabled(@NonNull Context context, @NonNull ILockScreenPlugin plugin,
                                        boolean enabled, boolean byUser) {
        getSharedPreferences(context).edit()
                .putBoolean(PluginKeys.getStateKeyName(plugin), enabled)
                .putBoolean(PluginKeys.getPluginUserEnabledKeyByPackage(plugin), byUser)
                .apply();
    }

    /**
     * Whether the plugin's notifications are on; they are until turned off.
     */
    public static boolean isNotificationEnabled(@NonNull Context context, @NonNull ILockScreenPlugin plugin) {
        return getBoolean(context, PluginKeys.getNotificationKeyName(plugin), true);
    }

    public static void setNotificationEnabled(@NonNull Context context, @NonNull ILockScreenPlugin plugin,
                                              boolean enabled) {
        getSharedPreferences(context).edit()
                .putBoolean(PluginKeys.getNotificationKeyName(plugin), enabled)
                .apply();
    }

    /**
     * Whether notifications of external sites (not of a plugin) are shown.
     */
    public static boolean isExternalNotificationsEnabled(@NonNull Context context) {
        return new ExternalSiteSetting(context).isEnabled();
    }

    /**
     * Whether the plugin is listed in the settings; the server's plugin states may hide it.
     */
    public static boolean isVisibleInSettings(@NonNull Context context, @NonNull ILockScreenPlugin plugin) {
        return getBoolean(context, PluginKeys.getVisibleKeyName(new PluginInterface(context, plugin)),
                plugin.isVisibleInSettingsByDefault());
    }
}
