/*
 * Groups the app's string settings, most built by stringPreferenceFromRes from a key string id, a
 * string resource default and the shared registry. A few differ: resetPasswordUrl is the Resource
 * that CustomizationManager.attachSetting returns under the name "reset_password_url";
 * installedAppsState is an OnOffAskPersistentResource built without the registry; and three fields
 * pass a default string already resolved with getString at construction. utmContentPredefined is
 * memoized, and an alias block at the end re-exposes existing objects under other names.
 */
package com.evririo.lockscreen.cache;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.userConsent.OnOffAsk;
import com.evririo.lockscreen.utils.preference.OnOffAskPersistentResource;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class StringSettings extends SettingsBase {

    public final Resource<String> supportEmail = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.support_email_key, R.string.setting_support_mail,getSettings());

    public final Resource<String> supportEmailSecond = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.support_email_second_key, R.string.setting_support_mail_second,getSettings());

    public final Resource<String> enableSpecificPreloadTheme = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.enable_specific_preload_Theme_key, R.string.enable_specific_preload_Theme,getSettings());

    /**
     * The field holds whatever attachSetting returns for the preference, not the preference
     * itself; CustomizationManager.getInstance(getContext()) is called while this object is being
     * constructed.
     */
    public final Resource<String> resetPasswordUrl
            = CustomizationManager.getInstance(getContext())
                                  .attachSetting(PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.config_security_reset_url, R.string.config_security_reset_url_default_value,getSettings()),
            "reset_password_url");

    public final Resource<String> admobBannerUnitId = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.admob_banner_unit_id_key, R.string.ADMOB_BANNER_UNIT_ID,getSettings());

    public final Resource<String> admobAppId = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.admob_app_id_key, R.string.admob_app_id,getSettings());

    /**
     * Suppliers.memoize keeps the first value read for this object's lifetime; later stored
     * changes are not seen through this field.
     */
    public final Supplier<String> utmContentPredefined = Suppliers.memoize(PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.utm_content_predefined_key, R.string.utm_content_predefined_value,getSettings()));

    public final Resource<String> starterGalleryEndpoint = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.starters_gallery_endpoint_key, R.string.starters_gallery_endpoint,getSettings());

    public final Resource<String> networkCheckAddress = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.network_check_address_key, R.string.network_check_address,getSettings());

    public final Resource<String> disableStartSecondDialog = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.disable_start_second_dialog_key, R.string.disable_second_screen_settings_default_value,getSettings());

    public final Resource<String> loadMorePref = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.load_more_pref_key, R.string.load_more_themes_selected_method,getSettings());

    public final Resource<String> partnerId = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.partner_id_key,R.string.partner_id,getSettings());

    public final Resource<String> preloadPartner = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.preload_partner_key,R.string.preload_partner,getSettings());

    public final Resource<String> pushMessagingOnesignalAppId = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.push_messaging_onesignal_app_id_key,R.string.push_messaging_onesignal_app_id,getSettings());

    public final Resource<String> preloadResourcesPath = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.preload_resources_path_key,R.string.preload_resources_path,getSettings());

    /**
     * Built directly rather than through PreferenceFactory and given no ResourceRegistry, with
     * OnOffAsk.OFF as its default state.
     */
    public final OnOffAskPersistentResource installedAppsState = new OnOffAskPersistentResource(getContext(),R.string.installed_apps_state_key, OnOffAsk.OFF);

    public final Resource<String> installedAppsEncryptPassword = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.installed_apps_encrypt_password_key, R.string.installed_apps_encrypt_password_def_value,getSettings());

    public final Resource<String> nativeMagazineApiReporting = PreferenceFactory.stringPreferenceFromRes(getContext(), R.string.native_magazine_api_reporting_key, R.string.native_magazine_api_reporting_default,getSettings());

    /**
     * stringPreference takes a default value rather than a resource id, so the default string is
     * read with getString once, while this object is being constructed; statisticsActivationKey
     * below works the same way.
     */
    public final Resource<String> statisticsPublisherId = PreferenceFactory.stringPreference(getContext(), R.string.statistics_publisher_id_key, getContext().getString(R.string.statistics_publisher_id),getSettings());

    public final Resource<String> statisticsActivationKey = PreferenceFactory.stringPreference(getContext(), R.string.statistics_activation_key_key, getContext().getString(R.string.statistics_activation_key),getSettings());

    /**
     * Alias for partnerId.
     */
    public final Resource<String> partnerIdAlias = partnerId;

    /**
     * Reads the protected context field directly instead of calling getContext(); the SettingsBase
     * constructor already rejected null, so both give the same Context.
     */
    public final Resource<String> sandboxedMagazineUrl = PreferenceFactory.stringPreference(getContext(), R.string.sandboxed_magazine_url_key, this.context.getString(R.string.mz_sdk_magazine_sandbox_url),getSettings());

    /*
     * The names the callers read, each standing for the setting declared above under another name.
     */
    public final Resource<String> mailForReports = supportEmail;
    public final Resource<String> feedbackAddress = supportEmailSecond;
    public final Resource<String> loadMoreMethod = loadMorePref;
    public final Resource<String> disableFeedbackType = disableStartSecondDialog;
    /**
     * partnerIdAlias and partnerIdPref are both the partnerId object.
     */
    public final Resource<String> partnerIdPref = partnerId;
    public final Resource<String> preloadPartnerPref = preloadPartner;
    /**
     * The same OnOffAskPersistentResource object as installedAppsState, so a state set through
     * either name is set for both.
     */
    public final OnOffAskPersistentResource startTrackingState = installedAppsState;

    /**
     * Package-private; every field initializer above runs after super(...) has stored the context
     * and registry.
     */
    StringSettings(@NonNull Context context, ResourceRegistry settings) {
        super(context,settings);
    }
}
