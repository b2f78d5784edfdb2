package com.brilerex.plugin.util;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.settings.SettingItem;

/**
 * Names of the preference keys that hold the state of a plugin, and the text forms of the flags.
 */
public final class PluginKeys {

    private static final String USER_SUFFIX = "_by_user";

    private PluginKeys() {
    }

    /**
     * @return the key under which the plugin is identified in the server's plugin states (its package name)
     */
    public static String getPluginKey(SettingItem item) {
        return item.getPackageName();
    }

    /**
     * @return the key of the flag that shows the item in the settings
     */
    public static String getVisibleKeyName(SettingItem item) {
        return "is_" + getPluginKey(item) + "_visible";
    }

    /**
     * @return the key of the plugin's enabled flag, named after the plugin
     */
    public static String getEnabledKeyName(ILockScreenPlugin plugin) {
        return plugin.getPluginEnabledKey();
    }

    /**
     * @return the key of the plugin's stored enabled state, named after its id
     */
    public static String getStateKeyName(ILockScreenPlugin plugin) {
        return plugin.getPluginEnabledKeyByPackage();
    }

    /**
     * @return the key of the plugin's notification flag
     */
    public static String getNotificationKeyName(ILockScreenPlugin plugin) {
        return plugin.getPluginNotificationEnabledKey();
    }

    /**
     * @return the key that tells whether the user set the enabled state (named after the plugin id)
     */
    public static String getPluginUserEnabledKeyByPackage(ILockScreenPlugin plugin) {
        return plugin.getPluginEnabledKeyByPackage() + USER_SUFFIX;
    }

    /**
     * @return the key that tells whether the user set the enabled state (named after the plugin)
     */
    public static String getPluginUserEnabledKey(ILockScreenPlugin plugin) {
        return plugin.getPluginEnabledKey() + USER_SUFFIX;
    }

    /**
     * @return the key of the flag that lets the user switch the plugin on and off
     */
    public static String getPluginEnabledForUserKey(ILockScreenPlugin plugin) {
        return buildEnabledForUserKey(plugin.getPackageName());
    }

    /**
     * @param pluginKey the plugin key, as {@link #getPluginKey}
     * @return the key of the flag that lets the user switch the plugin on and off
     */
    public static String buildEnabledForUserKey(String pluginKey) {
        return "is_" + pluginKey + "_enabled_for_user";
    }

    /**
     * @return "1" for true, "0" for false
     */
    public static String toFlag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * @return "true" or "false"
     */
    public static String toBooleanString(boolean value) {
        return String.valueOf(value);
    }
}
