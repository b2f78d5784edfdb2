/*
 * Groups integer settings, most of them a Resource built by integerPreferenceFromRes from a key
 * string id, an R.integer default and the registry. Four color fields are final but assigned in
 * the constructor, each through a supplier given to PreferenceFactory.lazyPreference that, when
 * run, takes either a fixed override or a color resource depending on the overrideEnabled supplier
 * passed in. The two font values are private and reachable only through getWhitneyValue and
 * getProximaNovaValue, which consult the application-wide BooleanSettings and skip the stored
 * values in preload mode. An alias block re-exposes existing resources under other names.
 */
package com.evririo.lockscreen.cache;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;
import com.google.common.base.Supplier;

public final class IntegerSettings extends SettingsBase {

    public final Resource<Integer> defaultThemeName = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.default_theme_name_to_use_key, R.integer.default_theme_name_to_use,getSettings());

    /**
     * The four widget size defaults are percentages by name only; this class applies no bounds to
     * them.
     */
    public final Resource<Integer> defaultClockWidgetsSizePercent = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.default_clock_widgets_size_percent_key, R.integer.default_clock_widgets_size_percent,getSettings());
    public final Resource<Integer> defaultDateWidgetsSizePercent = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.default_date_widgets_size_percent_key, R.integer.default_date_widgets_size_percent,getSettings());
    public final Resource<Integer> defaultAlarmWidgetsSizePercent = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.default_alarm_widgets_size_percent_key, R.integer.default_alarm_widgets_size_percent,getSettings());
    public final Resource<Integer> defaultBatteryWidgetsSizePercent = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.default_battery_widgets_size_percent_key, R.integer.default_battery_widgets_size_percent,getSettings());

    public final Resource<Integer> customizationBadUrlFailuresThreshold = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.customization_bad_url_num_consecutive_failures_threshold_key, R.integer.customization_num_consecutive_bad_url_failures_threshold,getSettings());
    public final Resource<Integer> customizationBadUrlTimePeriodThreshold = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.customization_bad_url_failures_time_period_threshold_key, R.integer.customization_bad_url_failures_time_period_threshold,getSettings());

    public final Resource<Integer> delayActivationMinutesTillFirstActivation = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.delay_activation_minutes_till_first_activation, R.integer.delay_activation_minutes_till_first_activation,getSettings());
    public final Resource<Integer> delayActivationMinutesBetweenSuccessiveActivations = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.delay_activation_minutes_between_successive_activations, R.integer.delay_activation_minutes_between_successive_activations,getSettings());
    public final Resource<Integer> delayActivationNumberOfIterations = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.delay_activation_number_of_iterations, R.integer.delay_activation_number_of_iterations,getSettings());

    public final Resource<Integer> reportEveryXServerSyncs = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.report_every_x_server_syncs_key, R.integer.report_every_x_server_syncs_def_value,getSettings());
    public final Resource<Integer> userConsentMinMinutesUntilShow  = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.user_consent_min_minutes_until_show_key, R.integer.user_consent_min_minutes_until_show_def_value,getSettings());

    public final Resource<Integer> statisticsDbCacheSize = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.statistics_db_cache_size_key, R.integer.statistics_db_cache_size_def_value,getSettings());

    /**
     * Private: callers reach it only through getWhitneyValue(), which ignores the stored value
     * whenever preload mode is on.
     */
    private final Resource<Integer> whitneyFont = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.whitney_font_key, R.integer.whitney_value,getSettings());
    private final Resource<Integer> proximaNovaFont = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.proximanova_font_key, R.integer.proximanova_value,getSettings());

    public final Resource<Integer> nativeMagazinePreloadAdsLimit = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.native_magazine_preload_ads_limit_key, R.integer.native_magazine_preload_ads_limit_default,getSettings());

    public final Resource<Integer> nativeMagazineFeedLookAheadDistance = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.native_magazine_feed_look_ahead_distance_key, R.integer.native_magazine_feed_look_ahead_distance_default,getSettings());
    public final Resource<Integer> nativeMagazineFeedLookBackDistance = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.native_magazine_feed_look_back_distance_key, R.integer.native_magazine_feed_look_back_distance_default,getSettings());

    public final Resource<Integer> nativeMagazineImagesOverrideQuality = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.native_magazine_images_override_quality_key, R.integer.native_magazine_images_override_quality_default,getSettings());

    public final Resource<Integer> nativeMagazineStarterRefreshPeriodMinutes = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.native_magazine_starter_refresh_period_minutes_key, R.integer.native_magazine_starter_refresh_period_minutes_default,getSettings());

    public final Resource<Integer> colorSoftButtonsColor = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.color_soft_buttons_color_key, R.integer.color_soft_buttons_color_default,getSettings());

    public final Resource<Integer> initialDelayDelaySeconds  = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.initial_delay_delay_seconds_key, R.integer.initial_delay_delay_seconds_value,getSettings());

    public final Resource<Integer> starterCloseTimeoutMillis = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.starter_close_timeout_millis_key, R.integer.starter_close_timeout_millis, getSettings());

    public final Resource<Integer> nativeSecurityAfterSeconds = PreferenceFactory.integerPreferenceFromRes(getContext(), R.string.native_security_after_seconds_key, R.integer.native_security_after_seconds, getSettings());

    /*
     * The names the callers read, each standing for the setting declared above under another name.
     */
    public final Resource<Integer> initialDelay = initialDelayDelaySeconds;
    /**
     * reportEveryXSyncs and appsListSyncThreshold are both the reportEveryXServerSyncs object, so
     * the apps-list threshold cannot be set apart from the report interval.
     */
    public final Resource<Integer> reportEveryXSyncs = reportEveryXServerSyncs;
    public final Resource<Integer> appsListSyncThreshold = reportEveryXServerSyncs;
    /**
     * userConsentMinutes and userConsentDelayMinutes are both the userConsentMinMinutesUntilShow
     * object.
     */
    public final Resource<Integer> userConsentMinutes = userConsentMinMinutesUntilShow;
    public final Resource<Integer> userConsentDelayMinutes = userConsentMinMinutesUntilShow;


    /**
     * Chooses by the flag alone: with overrideRes true, overrideColor is returned as is and resId
     * is not read; otherwise the color resource is resolved through ResourcesCompat with a null
     * theme, so no theme attributes apply.
     */
    private int resolveColor(@NonNull Context context, boolean overrideRes, @ColorInt int overrideColor, @ColorRes int resId) {
        return overrideRes ? overrideColor : ResourcesCompat.getColor(context.getResources(), resId, null);
    }

    /**
     * Final fields without initializers: each must be assigned exactly once in the constructor,
     * the only place where the overrideEnabled supplier is in scope.
     */
    public final Resource<Integer> slideHorizontalSeparatorTop;
    public final Resource<Integer> sliderHorizontalSeparatorBottom;
    public final Resource<Integer> sliderChildBackgroundColor;
    public final Resource<Integer> bgHubColor;


    /**
     * overrideEnabled is captured by the four suppliers and read inside their createPreference
     * methods, not in this constructor body.
     */
    IntegerSettings(@NonNull final Context context, final Supplier<Boolean> overrideEnabled, ResourceRegistry settings) {
        super(context, settings);

        // All four blocks share one shape: get() delegates to createPreference(), which builds a
        // constantIntegerPreference whose value is resolveColor(...); the three slider colors pass
        // 0 as the override.
        this.slideHorizontalSeparatorTop = PreferenceFactory.lazyPreference(new Supplier<Resource<Integer>>() {
            @Override
            public Resource<Integer> get() {
                return createPreference();
            }

            public Resource<Integer> createPreference() {
                return PreferenceFactory.constantIntegerPreference(getContext(), R.string.slide_horizontal_separetor_top_key, resolveColor(context, overrideEnabled.get(), 0, R.color.slider_horizontal_separetor_top),getSettings());
            }
        });
        this.sliderHorizontalSeparatorBottom = PreferenceFactory.lazyPreference(new Supplier<Resource<Integer>>() {
            @Override
            public Resource<Integer> get() {
                return createPreference();
            }

            public Resource<Integer> createPreference() {
                return PreferenceFactory.constantIntegerPreference(getContext(), R.string.slider_horizontal_separetor_bottom_key, resolveColor(context, overrideEnabled.get(), 0, R.color.slider_horizontal_separetor_bottom),getSettings());
            }
        });
        this.sliderChildBackgroundColor = PreferenceFactory.lazyPreference(new Supplier<Resource<Integer>>() {
            @Override
            public Resource<Integer> get() {
                return createPreference();
            }

            public Resource<Integer> createPreference() {
                return PreferenceFactory.constantIntegerPreference(getContext(), R.string.slider_child_background_color_key, resolveColor(context, overrideEnabled.get(), 0, R.color.slider_child_background_color),getSettings());
            }
        });
        this.bgHubColor = PreferenceFactory.lazyPreference(new Supplier<Resource<Integer>>() {
            @Override
            public Resource<Integer> get() {
                return createPreference();
            }

            public Resource<Integer> createPreference() {
                // Unlike the slider colors, the hub color passes 0x59000000 as its override rather
                // than 0, so with overrideEnabled true the hub still gets a nonzero value.
                return PreferenceFactory.constantIntegerPreference(getContext(), R.string.bg_hub_color_key, resolveColor(context, overrideEnabled.get(), 0x59000000, R.color.bg_hub_color),getSettings());
            }
        });
    }

    /**
     * Gets the Whitney font value relevant for the current run configuration.
     */
    public int getWhitneyValue() {
        // Reads the flag from Application.getInstance()'s settings rather than from this object,
        // so the application singleton and its settings must already exist; in preload mode the
        // stored whitneyFont is never read.
        return Application.getInstance().getSettings().booleanSettings.isBluOrPreloadEnabled() ?
                // blu/preload mode always uses the ProximaNova value
                Application.getInstance().getResources().getInteger(R.integer.proximanova_value) :
                whitneyFont.get();
    }

    /**
     * Gets the ProximaNova font value relevant for the current run configuration.
     */
    public int getProximaNovaValue() {
        // Same check as getWhitneyValue; in preload mode the packaged resource is read directly,
        // so a value stored under the proximanova font key is ignored there.
        return Application.getInstance().getSettings().booleanSettings.isBluOrPreloadEnabled() ?
                // blu/preload mode always uses the ProximaNova value
                Application.getInstance().getResources().getInteger(R.integer.proximanova_value) :
                proximaNovaFont.get();
    }


}
