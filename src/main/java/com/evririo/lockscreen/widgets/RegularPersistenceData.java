package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Widget settings kept in the default preferences. In a configuration intent the settings of a
 * widget named {@code name} are {@code is_<name>_enabled}, {@code is_<name>_visible} and
 * {@code is_<name>_toggle}.
 */
public class RegularPersistenceData extends WidgetPersistenceData {

    /**
     * @param widgetId           id of the widget, the prefix of its stored layout
     * @param name               name of the widget in configuration intents
     * @param enabledKey         preference of the enabled setting, the key of its settings entry
     * @param enabledByDefault   whether the widget is shown before any setting is stored
     */
    RegularPersistenceData(String widgetId, String name, String enabledKey, boolean enabledByDefault) {
        super(widgetId,
                new WidgetPreference(getEnabledKeyFormat(name), enabledKey, enabledByDefault),
                new WidgetPreference(getVisibleKeyFormat(name), getVisibleKeyFormat(name), true),
                new WidgetPreference(getToggleKeyFormat(name), getToggleKeyFormat(name), true));
    }

    public static String getEnabledKeyFormat(String name) {
        return String.format("is_%s_enabled", name);
    }

    public static String getVisibleKeyFormat(String name) {
        return String.format("is_%s_visible", name);
    }

    public static String getToggleKeyFormat(String name) {
        return String.format("is_%s_toggle", name);
    }

    @Override
    protected SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
