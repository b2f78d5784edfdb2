/*
 * Holds five rate-prompt settings that come either from a GeneralSetter payload parsed by Gson or
 * from the default SharedPreferences, and are written back there by saveSettingsToPersistent.
 * fromSetter reads the three integers from the setter's JSON data and takes the two flags from the
 * setter itself. restoreSettingsFromPersistent falls back to resource defaults for any key not yet
 * saved.
 */
package com.evririo.lockscreen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.gson.Gson;

/**
 * Contains the Smart RateUs Settings
 */
public class SmartRateUsSettings implements KeepClass {

    /**
     * The snake_case names match the JSON keys, because Gson maps fields by their declared names
     * here.
     */
    private boolean enabled_in_homes_screen;
    private boolean enabled_in_settings;
    private int first_appearance_delay;
    private int appearance_threshold_in_date;
    private int later_formula_factor;

    /**
     * Private so that instances come only from the two factories below; Gson can still create one
     * reflectively.
     */
    private SmartRateUsSettings() {
    }

    public boolean isEnabledInHomesScreen() {
        return enabled_in_homes_screen;
    }

    public boolean isEnabledInSettings() {
        return enabled_in_settings;
    }

    public int getFirstAppearanceDelay() {
        return first_appearance_delay;
    }

    public int getAppearanceThresholdInDate() {
        return appearance_threshold_in_date;
    }

    public int getLaterFormulaFactor() {
        return later_formula_factor;
    }

    public void saveSettingsToPersistent(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getString(R.string.smart_rate_us_in_homescreen_key), enabled_in_homes_screen);
		editor.putBoolean(context.getString(R.string.display_rate_us_settings_item_key), enabled_in_settings);
        editor.putInt(context.getString(R.string.smart_rate_us_first_appearance_delay_key), first_appearance_delay);
        editor.putInt(context.getString(R.string.smart_rate_us_appearance_threshold_in_date_key), appearance_threshold_in_date);
        editor.putInt(context.getString(R.string.smart_rate_us_later_formula_factor_key), later_formula_factor);
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // these five keys are the ones restoreSettingsFromPersistent reads.
        editor.apply();
    }

    public static SmartRateUsSettings restoreSettingsFromPersistent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SmartRateUsSettings settings = new SmartRateUsSettings();
        // Each value falls back to its resource default when its key is missing, so a first run
        // before any save still gets configured values.
        settings.enabled_in_homes_screen = prefs.getBoolean(
				context.getString(R.string.smart_rate_us_in_homescreen_key),
				context.getResources().getBoolean(R.bool.display_rate_us_in_homescreen_value));
        settings.enabled_in_settings = prefs.getBoolean(
				context.getString(R.string.display_rate_us_settings_item_key),
				context.getResources().getBoolean(R.bool.display_rate_us));
        settings.first_appearance_delay = prefs.getInt(
                context.getString(R.string.smart_rate_us_first_appearance_delay_key),
                context.getResources().getInteger(R.integer.smart_rate_us_first_appearance_delay_value));
        settings.appearance_threshold_in_date = prefs.getInt(
                context.getString(R.string.smart_rate_us_appearance_threshold_in_date_key),
                context.getResources().getInteger(R.integer.smart_rate_us_appearance_threshold_in_date_value));
        settings.later_formula_factor = prefs.getInt(
                context.getString(R.string.smart_rate_us_later_formula_factor_key),
                context.getResources().getInteger(R.integer.smart_rate_us_later_formula_factor_value));
        return settings;
    }

    public static SmartRateUsSettings fromSetter(Gson gson, GeneralSetter setter) {
        // Any of the three integers missing from the JSON stays 0, since this path applies no
        // defaults.
        SmartRateUsSettings settings = gson.fromJson(setter.getData(), SmartRateUsSettings.class);
        // Any booleans in the JSON are overwritten: the setter's enable flag drives the
        // home-screen option and its visible flag drives the settings item.
        settings.enabled_in_homes_screen = setter.isEnable();
        settings.enabled_in_settings = setter.isVisible();
        return settings;
    }
}
