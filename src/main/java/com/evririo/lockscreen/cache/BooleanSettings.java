/*
 * Gathers the app's boolean settings as public fields, each a Resource or Supplier built in its
 * field initializer from a preference key string id, a default and the ResourceRegistry passed to
 * the constructor. Most defaults are R.bool resources; a few are the literal false or a value
 * computed during construction. Field initializers run top to bottom right after the SettingsBase
 * constructor stores the context and registry, so every getContext() and getSettings() call below
 * sees those values. The preload flag is layered: bluModeOrSavedResource probes older stored keys
 * and a resource, savedResourcesPreload takes that probe as its default, and isBluOrPreloadEnabled
 * ORs the two. An alias block near the end re-exposes existing objects under other names.
 */
package com.evririo.lockscreen.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import static com.evririo.lockscreen.utils.preference.PreferenceFactory.booleanPreference;
import static com.evririo.lockscreen.utils.preference.PreferenceFactory.booleanPreferenceFromRes;

public final class BooleanSettings extends SettingsBase {
    /**
     * Used only as the log tag for the Logger.d calls inside readBluModeOrSavedResource.
     */
    private static final String TAG = BooleanSettings.class.getSimpleName();

    /**
     * Every booleanPreferenceFromRes call here takes the context, the key's string id, the R.bool
     * id of the default and the registry from getSettings(), in that order; the fields below
     * follow this pattern unless noted.
     */
    public final Resource<Boolean> syncNativeFingerprint = booleanPreferenceFromRes(getContext(), R.string.sync_native_fingerprint_key, R.bool.sync_native_fingerprint, getSettings());
    public final Resource<Boolean> supportFingerprintSkipStart = booleanPreferenceFromRes(getContext(), R.string.support_fingerprint_skip_start_key, R.bool.support_fingerprint_skip_start,getSettings());

    /**
     * Suppliers.memoize caches the first get() for the life of this object, so a later change to
     * the stored value is not seen through showLauncherIcon; being typed Supplier rather than
     * Resource, it also offers callers no way to write.
     */
    public final Supplier<Boolean> showLauncherIcon = Suppliers.memoize(booleanPreferenceFromRes(getContext(), R.string.show_launcher_icon_key, R.bool.show_launcher_icon,getSettings()));
    public final Resource<Boolean> useDateFormatFromSettings = booleanPreferenceFromRes(getContext(), R.string.use_date_format_from_settings, R.bool.use_date_format_from_settings,getSettings());
    public final Resource<Boolean> displayReenableConfirmationDialog = booleanPreferenceFromRes(getContext(), R.string.is_display_reenable_confirmation_dialog_key, R.bool.is_display_reenable_confirmation_dialog,getSettings());

    public final Resource<Boolean> allowSilentUpgrade = booleanPreferenceFromRes(getContext(), R.string.allow_silent_upgrade_key, R.bool.allow_silent_upgrade,getSettings());
    public final Resource<Boolean> spreadtrumDelayFix = booleanPreferenceFromRes(getContext(), R.string.spreadtrum_delay_fix_key, R.bool.spreadtrum_delay_fix,getSettings());
    public final Resource<Boolean> useSplashScreen = booleanPreferenceFromRes(getContext(), R.string.use_splash_screen_key, R.bool.use_splash_screen,getSettings());

    public final Resource<Boolean> galleryPluginEnabledByDefault = booleanPreferenceFromRes(getContext(), R.string.gallery_plugin_enabled_by_default_key, R.bool.gallery_plugin_enabled_by_default,getSettings());

    public final Resource<Boolean> addSetDismissedKeyguard = booleanPreferenceFromRes(getContext(), R.string.add_set_dismissed_keyguard_key, R.bool.add_set_dismissed_keyguard,getSettings());
    public final Resource<Boolean> removeScreenSleepTimerFromPreferences = booleanPreferenceFromRes(getContext(), R.string.remove_screen_sleep_timer_from_preferences_key, R.bool.remove_screen_sleep_timer_from_preferences,getSettings());
    public final Resource<Boolean> removeDefaultLauncherFromPreferences = booleanPreferenceFromRes(getContext(), R.string.remove_default_launcher_from_preferences_key, R.bool.remove_default_launcher_from_preferences,getSettings());
    public final Resource<Boolean> ctsRemoteControl = booleanPreferenceFromRes(getContext(), R.string.cts_remote_control_key, R.bool.cts_remote_control,getSettings());

    public final Resource<Boolean> excludeDefaultTheme = booleanPreferenceFromRes(getContext(), R.string.exclude_default_theme, R.bool.exclude_default_theme,getSettings());

    public final Resource<Boolean> disableDeveloperOptionsMenu = booleanPreferenceFromRes(getContext(), R.string.disable_developer_options_menu, R.bool.disable_developer_options_menu,getSettings());

    public final Resource<Boolean> enableAlarmWidgetFunctionality = booleanPreferenceFromRes(getContext(), R.string.enable_alarm_widget_functionality, R.bool.enable_alarm_widget_functionality,getSettings());

    public final Resource<Boolean> reportLocation = booleanPreferenceFromRes(getContext(), R.string.report_location_key, R.bool.report_location,getSettings());

    public final Resource<Boolean> fingerprintReplacesNative = booleanPreferenceFromRes(getContext(), R.string.fingerprint_replaces_native_key, R.bool.fingerprint_replaces_native,getSettings());

    public final Resource<Boolean> mustWaitForUserCompleteSetup = booleanPreferenceFromRes(getContext(), R.string.must_wait_for_user_complete_setup_key,R.bool.must_wait_for_user_complete_setup,getSettings());


    /**
     * Must stay declared before savedResourcesPreload, whose default is computed from this field;
     * because initializers run top to bottom, this field is already assigned whenever that later
     * supplier reads it. The probe itself is handed to SingleUseSupplier.of rather than run here.
     */
    final Supplier<Boolean> bluModeOrSavedResource = SingleUseSupplier.of(new Supplier<Boolean>() {

        @Override
        public Boolean get() {
            return readBluModeOrSavedResource();
        }

        /**
         * Determines whether previous settings are for BLU / SAVED RESOURCES mode
         * @return whether previous settings are for BLU / SAVED RESOURCES mode
         */
        private Boolean readBluModeOrSavedResource()
        {
            // The file name is the package name plus "_preferences", the file Android's default
            // shared preferences use, so values stored there by earlier runs of the app are found
            // here without going through the registry.
            SharedPreferences packageSharedPreferences = getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

            // Each source below is consulted only while the result is still false, so the first
            // true wins and a stored false never ends the search; e.g. blu_mode=false, no preload
            // key in the default file and true in the configuration preferences gives true.
            boolean preloadResources = false;

            // The contains() check only decides whether to read and log; an absent key leaves the
            // result false, just as a stored false would.
            if(packageSharedPreferences.contains("blu_mode")){

                boolean isLegacyBluMode = packageSharedPreferences.getBoolean("blu_mode", false);
                Logger.d(TAG, "isPreviousBluModeOrSavedResource() - getting BLU_MODE: " + isLegacyBluMode);
                preloadResources = isLegacyBluMode;
            }

            // Second source: the hard-coded key "is_save_load_preload_resources", read from the
            // same package file as blu_mode.
            if(!preloadResources && packageSharedPreferences.contains("is_save_load_preload_resources")){

                boolean isSavedLoadResources = packageSharedPreferences.getBoolean("is_save_load_preload_resources", false);
                Logger.d(TAG, "isPreviousBluModeOrSavedResource() - getting PRELOAD_RESOURCE_KEY from _preferences: " + isSavedLoadResources);
                preloadResources = isSavedLoadResources;
            }

            if(!preloadResources)
            {
                // Third source: the configuration preferences from PreferenceFactory, a different
                // store from the default package file, asked for the same hard-coded key.
                SharedPreferences configurationPreferences = PreferenceFactory.getConfigurationPreferences(getContext());

                if(configurationPreferences.contains("is_save_load_preload_resources")){

                    boolean isSavedLoadResources = configurationPreferences.getBoolean("is_save_load_preload_resources", false);
                    Logger.d(TAG, "isPreviousBluModeOrSavedResource() - getting PRELOAD_RESOURCE_KEY from _configurations: " + isSavedLoadResources);
                    preloadResources = isSavedLoadResources;
                }
            }

            if(!preloadResources)
            {
                // Last resort: the packaged R.bool value, used when every stored source was absent
                // or false; if that resource is true, the result is true even when explicit false
                // values are stored above.
                preloadResources = getContext().getResources().getBoolean(R.bool.is_save_load_preload_resources);
            }

            Logger.d(TAG, "isPreviousBluModeOrSavedResource() - blu mode = " + preloadResources);

            return preloadResources;

        }
    });

    /**
     * Return whether it's a blu/preload settings
     */
    public boolean isBluOrPreloadEnabled() {

        // || short-circuits: when the legacy probe is true, savedResourcesPreload is not asked at
        // all, so this call does not build its Resource. When the probe is false, the saved value
        // decides, and that value's default argument is the same false probe.
        return (bluModeOrSavedResource.get() || savedResourcesPreload.get());
    }

    /**
     * Memoized like showLauncherIcon: the first value read is kept for this object's lifetime.
     */
    public final Supplier<Boolean> rovioFontForSettings = Suppliers.memoize(booleanPreferenceFromRes(getContext(), R.string.rovio_font_for_settings, R.bool.rovio_font_for_settings,getSettings()));

    public final Supplier<Boolean> zteMode = Suppliers.memoize(booleanPreferenceFromRes(getContext(), R.string.zte_mode, R.bool.zte_mode,getSettings()));

    public final Resource<Boolean> showDataUsageNote = booleanPreferenceFromRes(getContext(), R.string.show_data_usage_note, R.bool.show_data_usage_note,getSettings());

    public final Resource<Boolean> disableTrashcanWhenPressingSettingsStarter = booleanPreferenceFromRes(getContext(), R.string.disable_trashcan_when_pressing_settings_starter_key, R.bool.disable_trashcan_when_pressing_settings_starter,getSettings());

    public final Resource<Boolean> reducedNetworkingMode = booleanPreferenceFromRes(getContext(), R.string.reduced_networking_mode_key, R.bool.reduced_networking_mode,getSettings());

    /**
     * Uses booleanPreference with a literal false default instead of an R.bool id; the key still
     * comes from a string resource.
     */
    public final Resource<Boolean> isSmartCoverClosed = booleanPreference(getContext(), R.string.is_smart_cover_closed_key, false,getSettings());

    public final Resource<Boolean> showCarrierName = booleanPreferenceFromRes(getContext(), R.string.show_carrier_name_key, R.bool.show_carrier_name,getSettings());

    /**
     * The default comes from R.bool.emergency_dailer_button_enabled_default_value, a resource not
     * named after this key, so editing that resource also changes this setting's default.
     */
    public final Resource<Boolean> showEmergencyName = booleanPreferenceFromRes(getContext(), R.string.show_emergency_name_key, R.bool.emergency_dailer_button_enabled_default_value,getSettings());

    /**
     * The Resource is built inside a supplier handed to PreferenceFactory.lazyPreference instead
     * of directly, and its default argument is bluModeOrSavedResource.get(); so the key
     * R.string.is_save_load_preload_resources is paired with whatever the legacy probe returns.
     * The outer SingleUseSupplier.of wraps the result as for bluModeOrSavedResource.
     */
    public final Supplier<Boolean> savedResourcesPreload = SingleUseSupplier.of(PreferenceFactory.lazyPreference(new Supplier<Resource<Boolean>>() {
        @Override
        public Resource<Boolean> get() {
            return createSavedResourcesPreload();
        }

        public Resource<Boolean> createSavedResourcesPreload() {
            // Reads bluModeOrSavedResource at the moment this supplier runs, which is why that
            // field has to be initialized earlier in the class.
            return booleanPreference(getContext(), R.string.is_save_load_preload_resources, bluModeOrSavedResource.get(),getSettings());
        }
    }));

    public final Resource<Boolean> isZippedRequestEnabled = booleanPreferenceFromRes(getContext(), R.string.is_zipped_request_enabled_key, R.bool.is_zipped_request_enabled,getSettings());

    public final Resource<Boolean> delayActivationSuspendedMode = booleanPreferenceFromRes(getContext(), R.string.delay_activation_suspended_mode, R.bool.delay_activation_suspended_mode,getSettings());

    public final Resource<Boolean> isNetworkStateReportingEnabled = booleanPreferenceFromRes(getContext(), R.string.is_network_state_reporting_enabled_key, R.bool.is_network_state_reporting_enabled,getSettings());

    public final Resource<Boolean> isStripAnimationEnabled = booleanPreferenceFromRes(getContext(), R.string.is_strip_animation_enabled_key, R.bool.is_strip_animation_enabled,getSettings());

    public final Resource<Boolean> isNotificationAnimationEnabled = booleanPreferenceFromRes(getContext(), R.string.is_notification_animation_enabled_key, R.bool.is_notification_animation_enabled,getSettings());

    public final Resource<Boolean> removeDisableOptionFromSettings = booleanPreferenceFromRes(getContext(), R.string.remove_disable_option_from_settings_key, R.bool.remove_disable_option_from_settings,getSettings());

    public final Resource<Boolean> removeDisableOptionFromAdvanceSettings = booleanPreferenceFromRes(getContext(), R.string.remove_disable_option_from_advance_settings_key, R.bool.remove_disable_option_from_advance_settings,getSettings());

    public final Resource<Boolean> removeStartNotificationFromAdvanceSettings = booleanPreferenceFromRes(getContext(), R.string.remove_start_notification_from_advance_settings_to_setting_key, R.bool.remove_start_notification_from_advance_settings_to_setting,getSettings());

    public final Resource<Boolean> removePushNotificationFromAdvanceSettings = booleanPreferenceFromRes(getContext(), R.string.remove_push_notification_from_advance_settings_to_setting_key, R.bool.remove_push_notification_from_advance_settings_to_setting,getSettings());

    public final Resource<Boolean> newWindowUseExternalBrowser = booleanPreferenceFromRes(getContext(), R.string.new_window_use_external_browser_key, R.bool.new_window_use_external_browser,getSettings());

    public final Resource<Boolean> removeAllSecurityOptions = booleanPreferenceFromRes(getContext(), R.string.remove_all_security_options_key, R.bool.remove_all_security_options,getSettings());

    /**
     * displayRateUsSettingsItem and displayRateUs share the default R.bool.display_rate_us but use
     * different keys, so they start equal yet are stored separately.
     */
    public final Resource<Boolean> displayRateUsSettingsItem = booleanPreferenceFromRes(getContext(), R.string.display_rate_us_settings_item_key, R.bool.display_rate_us,getSettings());

    /**
     * The default is wasInstalledFromStore(), computed while this object is being built (it only
     * needs getContext(), already set by the super constructor), so the package manager is asked
     * once for each BooleanSettings constructed.
     */
    public final Resource<Boolean> isInstalledFromPlay = booleanPreference(getContext(), R.string.is_installed_from_play_key, wasInstalledFromStore(),getSettings());

    public final Resource<Boolean> useFastAnimation = booleanPreferenceFromRes(getContext(), R.string.use_fast_animation_key, R.bool.use_fast_animation,getSettings());

    public final Resource<Boolean> enableScrollbarNotification = booleanPreferenceFromRes(getContext(), R.string.enable_scrollbar_notification_key, R.bool.enable_notification_bar_scrolling,getSettings());

    public final Resource<Boolean> displayRateUs = booleanPreferenceFromRes(getContext(), R.string.display_rate_us, R.bool.display_rate_us,getSettings());

    public final Resource<Boolean> supportDeviceNotificationsSensitivitySync = booleanPreferenceFromRes(getContext(), R.string.support_device_notifications_sensitivity_sync_key, R.bool.support_device_notifications_sensitivity_sync,getSettings());

    public final Resource<Boolean> removeManageApplicationIfNeeded = booleanPreferenceFromRes(getContext(), R.string.remove_manage_application_if_needed_key, R.bool.remove_manage_application_if_needed,getSettings());

    public final Resource<Boolean> removeOnScreenNotificationsOption = booleanPreferenceFromRes(getContext(), R.string.remove_on_screen_notifications_option_key, R.bool.remove_on_screen_notifications_option,getSettings());

    public final Resource<Boolean> syncStarterWithNotificationEnable = booleanPreferenceFromRes(getContext(), R.string.sync_starter_with_notification_enable_key, R.bool.sync_starter_with_notification_enable,getSettings());

    public final Resource<Boolean> firstUserPresent = booleanPreference(getContext(), R.string.first_user_present_event, false,getSettings());

    public final Resource<Boolean> enableFlacMediaFiles = booleanPreferenceFromRes(getContext(), R.string.enable_flac_media_files_key, R.bool.enable_flac_media_files,getSettings());

    public final Resource<Boolean> pushMessagingEnabled = booleanPreferenceFromRes(getContext(), R.string.push_messaging_enabled_key, R.bool.push_messaging_enabled,getSettings());

    public final Resource<Boolean> pushMessagingIsLocationAllowed = booleanPreferenceFromRes(getContext(), R.string.push_messaging_is_location_allowed_key, R.bool.push_messaging_is_location_allowed,getSettings());

    public final Resource<Boolean> collectDtToken = booleanPreferenceFromRes(getContext(), R.string.collect_dt_token_key, R.bool.collect_dt_token,getSettings());

    /**
     * Also reachable below as userAsked, which is the same object.
     */
    public final Resource<Boolean> userConsentWasProcessed = booleanPreferenceFromRes(getContext(), R.string.user_consent_was_processed_key, R.bool.user_consent_was_processed_value,getSettings());

    public final Resource<Boolean> crashlyticsEnabled = booleanPreferenceFromRes(getContext(), R.string.crashlytics_enabled_key, R.bool.crashlytics_enabled_default_value,getSettings());

    public final Resource<Boolean> proximityEnabled = booleanPreferenceFromRes(getContext(), R.string.proximity_enabled_key, R.bool.proximity_enabled_default_value,getSettings());

    public final Resource<Boolean> proximityReportingEnabled = booleanPreferenceFromRes(getContext(), R.string.proximity_reporting_enabled_key, R.bool.proximity_reporting_enabled_default_value,getSettings());

    public final Resource<Boolean> statisticsReporting = booleanPreferenceFromRes(getContext(), R.string.statistics_reporting_key, R.bool.statistics_reporting_enabled_def_value,getSettings());

    public final Resource<Boolean> enableCameraPowerGestureHandling = booleanPreferenceFromRes(getContext(), R.string.enable_camera_power_gesture_handling_key,
            R.bool.camera_power_gesture_handling_def_value,getSettings());

    public final Resource<Boolean> launcherUseWelcomeScreenAsLauncher = booleanPreferenceFromRes(getContext(), R.string.launcher_use_welcome_screen_as_launcher_key, R.bool.launcher_use_welcome_screen_as_launcher_default,getSettings());

    public final Resource<Boolean> launcherShowLoadingScreen = booleanPreferenceFromRes(getContext(), R.string.launcher_show_loading_screen_key, R.bool.launcher_show_loading_screen_default,getSettings());

    public final Resource<Boolean> welcomeDoNotShowAgainConfirmed = booleanPreference(getContext(), R.string.welcome_do_not_show_again_confirmed, false,getSettings());

    public final Resource<Boolean> newLoadingAnimation = booleanPreferenceFromRes(getContext(), R.string.new_loading_animation_key, R.bool.new_loading_animation_default_value,getSettings());

    public final Resource<Boolean> securityBeforeInterstitial = booleanPreferenceFromRes(getContext(), R.string.security_before_interstitial_key, R.bool.security_before_interstitial_default_value,getSettings());

    public final Resource<Boolean> dpcActive = booleanPreferenceFromRes(getContext(), R.string.dpc_active_key, R.bool.dpc_active, getSettings());

    public final Resource<Boolean> lockerActivity3Enabled = booleanPreferenceFromRes(getContext(), R.string.locker_activity3_enabled_key, R.bool.locker_activity3_enabled, getSettings());

    public final Resource<Boolean> lockerEnabled = booleanPreferenceFromRes(getContext(), R.string.locker_enabled_key, R.bool.locker_enabled, getSettings());

    public final Resource<Boolean> passiveByDefault = booleanPreferenceFromRes(getContext(), R.string.passive_by_default_key, R.bool.passive_by_default, getSettings());

    public final Resource<Boolean> keepDrawerAlive = booleanPreferenceFromRes(getContext(), R.string.keep_drawer_alive_key, R.bool.keep_drawer_alive, getSettings());

    public final Resource<Boolean> notificationBarEnabled = booleanPreferenceFromRes(getContext(), R.string.notification_bar_enabled_key, R.bool.notification_bar_enabled, getSettings());

    /**
     * Literal false default, like isSmartCoverClosed: a state the locker stores, not a setting.
     */
    public final Resource<Boolean> showWhenLockedEnabled = booleanPreference(getContext(), R.string.show_when_locked_enabled_key, false, getSettings());

    public final Resource<Boolean> splashDismissEnabled = booleanPreferenceFromRes(getContext(), R.string.splash_dismiss_enabled_key, R.bool.splash_dismiss_enabled, getSettings());

    public final Resource<Boolean> hideMenuItem = booleanPreferenceFromRes(getContext(), R.string.hide_menu_item_key, R.bool.hide_menu_item, getSettings());

    public final Resource<Boolean> starterGalleryPermanent = booleanPreferenceFromRes(getContext(), R.string.starter_gallery_permanent_key, R.bool.starter_gallery_permanent, getSettings());

    public final Resource<Boolean> configFlag = booleanPreferenceFromRes(getContext(), R.string.config_flag_key, R.bool.config_flag, getSettings());

    public final Resource<Boolean> inAppUpgradeEnabled = booleanPreferenceFromRes(getContext(), R.string.in_app_upgrade_enabled_key, R.bool.in_app_upgrade_enabled, getSettings());

    /*
     * The names the callers read, each standing for the setting declared above under another name.
     */
    public final Resource<Boolean> alarmWidgetEnabled = enableAlarmWidgetFunctionality;
    /**
     * Aliases copy references, not values, so reading or writing through an alias acts on the
     * target's object; since Java rejects a forward reference in an initializer, each alias must
     * stay below the field it names.
     */
    public final Resource<Boolean> carrierNameEnabled = showCarrierName;
    public final Resource<Boolean> emergencyNameEnabled = showEmergencyName;
    /**
     * ctsAwarenessEnabled and ctsCheckEnabled are both the ctsRemoteControl object, so the two
     * names can never disagree.
     */
    public final Resource<Boolean> ctsAwarenessEnabled = ctsRemoteControl;
    public final Resource<Boolean> ctsCheckEnabled = ctsRemoteControl;
    public final Resource<Boolean> disableScreenPreferencesEnabled = removeDisableOptionFromSettings;
    public final Resource<Boolean> hideDeveloperOptions = disableDeveloperOptionsMenu;
    public final Resource<Boolean> hideDisableAdvance = removeDisableOptionFromAdvanceSettings;
    public final Resource<Boolean> hideNotificationControl = removeOnScreenNotificationsOption;
    /** Moves the Start (on-screen) notification control out of the advanced settings. */
    public final Resource<Boolean> notificationControlEnabled = removeStartNotificationFromAdvanceSettings;
    /** Moves the push notification switch out of the advanced settings. */
    public final Resource<Boolean> startNotificationEnabled = removePushNotificationFromAdvanceSettings;
    public final Resource<Boolean> keyguardDismissEnabled = addSetDismissedKeyguard;
    public final Resource<Boolean> screenDimSettingRemoved = removeScreenSleepTimerFromPreferences;
    public final Resource<Boolean> securityCheckEnabled = supportFingerprintSkipStart;
    public final Resource<Boolean> unlockAfterFingerprint = fingerprintReplacesNative;
    public final Resource<Boolean> showEnableConfirmation = displayReenableConfirmationDialog;
    public final Resource<Boolean> showSplashActivity = useSplashScreen;
    public final Resource<Boolean> silentUpgradeAllowed = allowSilentUpgrade;
    public final Resource<Boolean> smartCoverClosed = isSmartCoverClosed;
    public final Resource<Boolean> userAsked = userConsentWasProcessed;
    public final Resource<Boolean> waitForProvisioning = mustWaitForUserCompleteSetup;
    public final Resource<Boolean> zipRequestsEnabled = isZippedRequestEnabled;
    /**
     * Shares the savedResourcesPreload supplier object, so it gives the same answer as
     * isInnerStorageEnabled().
     */
    public final Supplier<Boolean> saveLoadPreloadResources = savedResourcesPreload;

    /**
     * Package-private, so instances are created only from within com.evririo.lockscreen.cache; all
     * field initializers above run after super(...) returns and before the rest of this
     * constructor.
     */
    BooleanSettings(@NonNull Context context, ResourceRegistry settings) {
        super(context, settings);
    }

    /**
     * Same answer as isBluOrPreloadEnabled(), offered under a second name.
     */
    public boolean isPreloadEnabled() {
        return isBluOrPreloadEnabled();
    }

    public boolean isStoreVersion() {
        // isStoreVersion and isSilentUpgradeBlocked both read isInstalledFromPlay, so a value
        // stored under that key changes both answers together.
        return isInstalledFromPlay.get();
    }

    /**
     * A store build may not upgrade itself outside the store.
     */
    public boolean isSilentUpgradeBlocked() {
        return isInstalledFromPlay.get();
    }

    /**
     * The saved preload resources are kept in the app's inner (cache) storage.
     */
    public boolean isInnerStorageEnabled() {
        // Reads only the saved preload Resource, not the legacy probe; the probe enters only as
        // that Resource's default argument.
        return savedResourcesPreload.get();
    }

    /**
     * Checks whether the app was installed by a store installer
     *
     * @return false if there is no installer or it is the package installer, true otherwise
     */
    public boolean wasInstalledFromStore() {
        // Starts true, so only a recognized non-store installer turns it false; if
        // getInstallerPackageName throws anything, the catch leaves the result true.
        boolean from_google_play = true;
        Context context = getContext();
        try {
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // TextUtils.isEmpty covers both null and "", e.g. an app pushed over adb reports no
            // installer; the platform package installer is the other false case, and any other
            // installer name gives true.
            if (TextUtils.isEmpty(installerPackageName) || "com.google.android.packageinstaller".equals(installerPackageName)) {
                from_google_play = false;
            }
        } catch (Throwable ignored) {
        }
        return from_google_play;
    }

}
