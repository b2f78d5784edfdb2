/*
 * Holds one widget's three boolean preferences (enabled, visible and toggle) and reads them from
 * the SharedPreferences that a subclass returns from getPreferences. Each read falls back to the
 * preference's own default value. It also builds a compact digit string for
 * WidgetManager.getWidgetsInfo.
 */
package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

abstract class WidgetPersistenceData {
    /**
     * Constant digits appended to the end of every info string.
     */
    private static final int notificationEnabled = 2;
    private static final int userNotificationEnabled = 2;
    private final String widgetId;
    private final WidgetPreference enabledPref;
    private final WidgetPreference visiblePref;
    private final WidgetPreference togglePref;

    /**
     * Data used when persisting widget preferences.
     */
    public WidgetPersistenceData(
            final String widgetId,
            final WidgetPreference enabledPref,
            final WidgetPreference visiblePref,
            final WidgetPreference togglePref) {
        this.widgetId = widgetId;
        this.enabledPref = enabledPref;
        this.visiblePref = visiblePref;
        this.togglePref = togglePref;
    }

    public final boolean isEnabled(Context context) {
        return getBooleanPref(context, enabledPref);
    }

    public final boolean isToggle(Context context) {
        return getBooleanPref(context, togglePref);
    }

    public final boolean isVisible(Context context) {
        return getBooleanPref(context, visiblePref);
    }

    private boolean getBooleanPref(Context context, WidgetPreference preference) {
        return getPreferences(context)
                .getBoolean(preference.getPersistanceKey(), preference.getDefaultValue());
    }

    public String getWidgetId() {
        return widgetId;
    }

    /**
     * A new list on every call, in the order enabled, visible, toggle.
     */
    public List<WidgetPreference> getAllBooleanPreferences() {
        return Lists.newArrayList(enabledPref, visiblePref, togglePref);
    }

    /**
     * The format is the widget id, "_", then one digit each for enabled, the "_byuser" flag
     * (default false), visible and toggle, then both constants. The id "widgets.ClockWidget" with
     * true, false, true, false gives "widgets.ClockWidget_101022".
     */
    public final String getBooleanPreferencesInfo(final Context context) {
        final StringBuilder sb = new StringBuilder();
        SharedPreferences prefs = getPreferences(context);
        String notificationKey = enabledPref.getPersistanceKey();
        sb.append(getWidgetId()).append("_")
                .append(toInt(isEnabled(context)))
                .append(toInt(prefs.getBoolean(String.format("%s_byuser", notificationKey), false)));
        for (WidgetPreference preference : ImmutableList.of(visiblePref, togglePref)) {
            boolean value = prefs.getBoolean(preference.getPersistanceKey(), preference.getDefaultValue());
            sb.append(toInt(value));
        }
        sb.append(notificationEnabled).append(userNotificationEnabled);
        return sb.toString();
    }

    private static int toInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * The same file serves every read here and every write in
     * WidgetManager.updateWidgetsFromIntent.
     */
    protected abstract SharedPreferences getPreferences(Context context);

    /**
     * setupPreference matches preference keys against this key.
     */
    public String getEnabledPersistanceKey() {
        return enabledPref.getPersistanceKey();
    }
}
