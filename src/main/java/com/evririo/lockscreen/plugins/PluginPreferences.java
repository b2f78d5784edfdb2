/*
 * Plugin-scoped string storage with change listeners and binding of preference resources.
 */
package com.evririo.lockscreen.plugins;

import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.utils.preference.Resource;

public interface PluginPreferences {
    String getString(String key, String defaultValue);

    void putString(String key, String value);

    <T, S extends Resource<T>> S attachSetting(S preferenceResource, String key);

    void addChangeListener(CustomizationManager.ParamsObserver listener);

    void removeChangeListener(CustomizationManager.ParamsObserver listener);
}
