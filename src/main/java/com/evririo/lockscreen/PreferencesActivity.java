/*
 * Builds and wires the app's settings screen: onCreate inflates the preference hierarchy from XML,
 * then a series of init methods prunes entries according to flags read from the application's
 * settings cache and attaches click and change listeners to what remains. Nested preference
 * screens open as dialogs, and the inherited dimmer is moved onto whichever window is in front: a
 * nested screen's dialog when it opens, and the activity window again in onDismiss. Stored
 * preference changes come back through onSharedPreferenceChanged, which refreshes summaries and
 * recreates activities when the language changes. Dialogs opened from here are kept in fields so
 * that onPause and onStop can dismiss them, and finish() reopens LockerActivity while the locker
 * is enabled and not force-disabled.
 */
package com.evririo.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.evririo.lockscreen.base.BasePreferenceActivity;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.customization.CustomizationService;
import com.evririo.lockscreen.disable.DisableStartPostponeDialog;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.launcher.HomeButtonWizardManager;
import com.evririo.lockscreen.launcher.LauncherChoiceListener;
import com.evririo.lockscreen.launcher.LauncherUtils;
import com.evririo.lockscreen.plugins.PluginPreferences;
import com.evririo.lockscreen.plugins.search.SearchProviders;
import com.evririo.lockscreen.plugins.search.LanguageReceiver;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.plugins.startergallery.StarterGalleryActivity;
import com.evririo.lockscreen.pushmessaging.PushProvider;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.settings.FeedbackDialog;
import com.evririo.lockscreen.settings.NotificationsControlSettings;
import com.evririo.lockscreen.settings.SecondScreenFeedbackDialog;
import com.evririo.lockscreen.settings.StartDisableDialog;
import com.evririo.lockscreen.settings.ThemeSettingsActivity;
import com.evririo.lockscreen.settings.WidgetSettingActivity;
import com.evririo.lockscreen.settings.views.LanguageListPreference;
import com.evririo.lockscreen.settings.views.ScreenDimmerHolder;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.LocaleState;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.throttle.Throttler;
import com.evririo.lockscreen.utils.debug.SelfDestructMechanism;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionRequestReason;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;
import com.evririo.lockscreen.widgets.WidgetManager;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.brilerex.plugin.MainWebViewActivity;

import java.util.List;
import java.util.Locale;

/**
 * Serves as its own show, dismiss and shared-preference listener, so that dialog windows get the
 * dimmer and stored changes reach onSharedPreferenceChanged.
 */
public class PreferencesActivity extends BasePreferenceActivity implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener,
            SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = PreferencesActivity.class.getSimpleName();
    /**
     * Default shared preferences, assigned in onCreate and used by every later read or write in
     * this activity, including the listener registration that onDestroy undoes.
     */
    private SharedPreferences mPreferences;
    private GA analytics;

    public static String lastScreenKey = null;

    /**
     * Read once in onCreate. When it is true, the disable-start click does nothing and finish()
     * does not reopen LockerActivity.
     */
    private boolean forceDisabled;
    /**
     * Gates the disable-start, feedback and share clicks. When isReady() is false, the click is
     * consumed and nothing happens.
     */
    private Throttler accessChecker = new Throttler();
    /**
     * The dialog currently open from the disable flow (the start-disable dialog or a feedback
     * dialog). onPause dismisses it and clears it.
     */
    private Dialog currentDialog;
    /**
     * The IMEI toggle dialog returned by showDialogSafe. It is dismissed and cleared in onStop.
     */
    private AlertDialog infoDialog;
    private Context mContext;

    /**
     * Starts from the stored "is_dev_options_hidden_key" flag (true when absent).
     * maybeShowDevOptions clears it once the developer screen has been revealed.
     */
    private boolean devOptionsHidden;
    /**
     * Taken from the settings cache. When true, the developer screen is removed and its
     * tap-to-reveal listeners are never attached.
     */
    private Boolean devOptionsDisabled;

    /**
     * The order of steps matters: the XML must be inflated before any init method calls
     * findPreference, mPreferences must be set before the init methods read it, and analytics is
     * assigned only after every init method has run, so the init methods only store listeners that
     * read it later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.PreferencesActivity");
        super.onCreate(savedInstanceState);
        mContext = this;
        // From API 23 (M) on, the stored "notifcation_settings_default_value" is overwritten with
        // "disable_notifications_value" on every launch, not only when it is absent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(this);
            defaultSp.edit().putString("notifcation_settings_default_value", "disable_notifications_value").apply();

        }

        // Every findPreference below depends on this hierarchy. A key that is missing from the XML
        // makes the unguarded init methods throw a NullPointerException.
        addPreferencesFromResource(R.xml.preferences);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Captured before the init methods run, because the disable click listener and finish()
        // read this field rather than the stored preference.
        forceDisabled = mPreferences.getBoolean("force_disable", false);
        // The steps run in this order. initLockScreenPreferences may move the notification-control
        // entry into the notification category, and initDisplayPreferences then finds whichever
        // copy exists and removes it or gives it a click listener.
        initLockScreenPreferences();
        initWidgetPreferences();
        initDisplayPreferences();
        initLanguagePreference();
        initShareAppPreference();
        initFeedbackPreferences();
        initAboutAppPreferences();
        initFaqPreference();
        initHomeButtonSettings();
        initSetupPluginsPreference();
        initThemePreference();
        initDeviceNotificationSettings();
        initVoiceSearchLanguage();

        analytics = GA.getInstance(this);
        analytics.onUnlockStart();

        // Keeps onSharedPreferenceChanged informed for this activity's lifetime. onDestroy
        // unregisters it.
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        // Gives the screen-dim preference a stored value when it has none, so that getEntry() in
        // onResume and onSharedPreferenceChanged can resolve a summary.
        if(!mPreferences.contains(getString(R.string.pref_screen_dim_key))) {
            mPreferences.edit().putString(
                    getString(R.string.pref_screen_dim_key),
                    getString(R.string.screen_dim_period_default_value)).apply();
        }

        // Binds the dimmer to the activity window before applyDimmerToPreferences hands the same
        // dimmer to individual preferences.
        dimmer.attachWindow(this.getWindow());

        applyDimmerToPreferences();

        dimmer.attachWindow(getWindow());
    }

    /**
     * Passes the shared dimmer to the widget-pattern and colour-selection preferences. Each
     * preference found under these keys must implement ScreenDimmerHolder or the cast throws. A
     * key with no preference is skipped.
     */
    private void applyDimmerToPreferences(){
        final int[] prefResArray = {
                R.string.widget_pattern_key,
                R.string.setting_color_selection_key};

        for(int i=0; i < prefResArray.length; i++) {
            final ScreenDimmerHolder preference = (ScreenDimmerHolder) findPreference(getString(prefResArray[i]));
            if (preference != null) {
                preference.setDimmer(dimmer);
            }
        }
    }

    /**
     * Makes the listed nested screens selectable again. onPreferenceTreeClick turns a screen off
     * while its dialog is open, and this runs shortly after each onResume so that screens left
     * unselectable can be opened again.
     */
    private void enableScreenPreferences() {
        final int[] prefResArray = {
                R.string.setting_screen_widgets_setup_key,
                R.string.setting_home_button_settings_key,
                R.string.setting_advanced_key,
                R.string.setting_contact_us_key,
                R.string.setting_about_app_title_key,
                R.string.setting_dev_options_title_key};

        for (int i=0; i < prefResArray.length;i++) {
            PreferenceScreen preferenceScreen = findScreen(prefResArray[i]);
            if (preferenceScreen != null) {
                preferenceScreen.setSelectable(true);
            }
        }
    }

    /**
     * Returns null when no preference has the key. A preference under the key that is not a
     * PreferenceScreen would throw on the cast.
     */
    private PreferenceScreen findScreen(int resourceId) {
        Preference preference = findPreference(getString(resourceId));
        if(preference != null) {
            return (PreferenceScreen) preference;
        }

        return null;
    }

    /**
     * Receives the recognizer's language list once the ordered broadcast sent in
     * initVoiceSearchLanguage completes. It fills the voice-language list, chooses an initial
     * value when none matches, and sets the summary and the change listener.
     */
    private LanguageReceiver.LanguagesCallback voiceLanguageCallback = new LanguageReceiver.LanguagesCallback() {
        @Override
        public void onLanguagesReceived(List<String> codes, List<String> names) {
            ListPreference listPreference = (ListPreference) findPreference(getString(R.string.voice_recognition_language_settings_key));

            // Nothing is changed when the list preference is missing or either list is null, so
            // the preference keeps whatever entries the XML gave it.
            if(listPreference == null || codes == null || names == null)
                return;

            // Turns the UI locale into the recognizer's code style. For example, a locale whose
            // toString is "en_US" becomes "en-US", which is then looked up in codes.
            String currentLanguage = com.evririo.lockscreen.utils.AppUtils.getLocale(getResources()
                    .getConfiguration()).toString()
                    .replaceAll("_", "-");

            // Falls back to the default voice-search language string when the current locale's
            // code is not among those offered.
            String actualLanguage = codes.contains(currentLanguage) ? currentLanguage
                    : getString(R.string.default_voice_search_language);

            // Entries and values are set from parallel lists, so names.get(i) is shown for
            // codes.get(i). The two lists are expected to be the same length.
            listPreference.setEntries(names.toArray(new String[names.size()]));
            listPreference.setEntryValues(codes.toArray(new String[names.size()]));

            // getEntry() is null when the stored value matches none of the new values, or when
            // nothing is stored yet. Only then is an initial value chosen.
            CharSequence entry = listPreference.getEntry();
            if(entry == null) {
                // For example, if codes is ["de-DE", "en-US"] and actualLanguage is "en-US", the
                // index is 1, so names.get(1) is shown and saved. An index of -1 leaves the value
                // unset and the summary entry empty.
                int index = codes.indexOf(actualLanguage);
                if(index >= 0 && index < names.size()) {
                    entry = names.get(index);
                    listPreference.setValueIndex(index);
                } else {
                    entry = "";
                }
            }

            // The summary is a formatted string with the chosen language name inserted.
            // onSharedPreferenceChanged rebuilds it the same way when the stored value changes.
            listPreference.setSummary(getString(R.string.voice_recognition_language_settings_summary, entry));
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPreference = (ListPreference) preference;
                    // An event is sent only when the picked code differs from the stored one.
                    // Re-selecting the current language reports nothing.
                    if(!newValue.toString().equals(listPreference.getValue())) {
                        GA.getInstance(getApplicationContext())
                                .sendEvent("Configure Search",
                                        "Change Voice Search Language",
                                        listPreference.getValue(),
                                        newValue.toString());
                    }
                    // Returning true lets the framework store the new value, which then triggers
                    // onSharedPreferenceChanged to update the summary.
                    return true;
                }
            });

            ((ScreenDimmerHolder) listPreference).setDimmer(dimmer);
        }
    };

	/**
	 * Runs after a nested screen's own click listener has returned false. By then the screen's
	 * dialog exists, so it can be given a cancel listener here.
	 */
	@Override
	public synchronized boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if(preference instanceof PreferenceScreen){
            final PreferenceScreen screen = (PreferenceScreen)preference;

            // Prevents a second tap from opening the same screen again while its dialog is
            // showing. The cancel listener below, or enableScreenPreferences after a resume, makes
            // it selectable again.
            screen.setSelectable(false);

            Dialog dialog = screen.getDialog();

            // Only cancellation (for example the back key) re-enables the screen here. A dialog
            // closed some other way relies on the delayed enableScreenPreferences after the next
            // onResume.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    com.evririo.lockscreen.utils.Logger.i(TAG, "Screen closed: " + screen.getTitle());
                    screen.setSelectable(true);
                }
            });
        }

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onDestroy() {
	    // Unregisters the listener added in onCreate, so the preferences object no longer calls
	    // back into this destroyed activity.
	    super.onDestroy();

	    mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	/**
	 * True only when the app is a system app and the cached dpcActive flag is set.
	 * initHomeButtonSettings then drops the whole home-button screen.
	 */
	private boolean isHomeButtonSolutionActive() {
        return Application.getInstance().isSystemApp() &&
                Application.getInstance().getSettings().settingsCache.dpcActive.get();
    }
    /**
     * Opens StarterGalleryActivity. FLAG_ACTIVITY_SINGLE_TOP reuses the instance if it is already
     * on top of the stack instead of stacking a second one.
     */
    private void initSetupPluginsPreference() {
        findPreference(getString(R.string.pref_setup_plugins_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, StarterGalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
        });
    }
    /**
     * Opens ThemeSettingsActivity with the same single-top launch used by the other settings
     * pages.
     */
    private void initThemePreference() {
        findPreference(getString(R.string.pref_select_theme_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent();
                i.setClass(PreferencesActivity.this, ThemeSettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                return true;
            }
        });
    }
	/**
	 * Sets up the widget screen: the resize entry, dimmer handoff for the nested screen, and the
	 * battery and alarm toggles.
	 */
	private void initWidgetPreferences() {
		findPreference(getString(R.string.setting_resize_widgets_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
		        i.setClass(PreferencesActivity.this, WidgetSettingActivity.class);
		        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Launched for a result with R.id.change_widget_size as the request code.
                // onActivityResult has no case for it, so only the home-button toggle is resynced
                // after it returns.
                startActivityForResult(i, R.id.change_widget_size);
				return true;
			}
		});

        Preference mBatteryWidgetPreference = findPreference(getString(R.string.setting_screen_widgets_battery_meter_enabled_key));
        final PreferenceScreen screen = (PreferenceScreen)findPreference(getString(R.string.setting_screen_widgets_setup_key));

        // When the widgets screen opens, its dialog window takes the dimmer and this activity
        // becomes the dismiss listener, so onDismiss moves the dimmer back.
        screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                dimmer.attachWindow(screen.getDialog().getWindow());
                screen.getDialog().setOnDismissListener(PreferencesActivity.this);

                // Returning false lets the click continue to onPreferenceTreeClick, which marks
                // the screen unselectable while it is open.
                return false;
            }
        });

        WidgetManager.setupPreference(mBatteryWidgetPreference, screen, this);

        // When the alarm widget is disabled, its preference is taken off the widgets screen;
        // otherwise WidgetManager sets it up like the battery one.
        final boolean enableAlarmWidget = Application.getInstance().getSettings().settingsCache.alarmWidgetEnabled.get();
        Preference mAlarmWidgetPreference = findPreference(getString(R.string.setting_screen_widgets_alarm_enabled_key));
        if(enableAlarmWidget == false){
            screen.removePreference(mAlarmWidgetPreference);
            com.evririo.lockscreen.utils.Logger.d(TAG, "initializeWidgetSetting() - Remove Alarm Widget!");
        } else {
            WidgetManager.setupPreference(mAlarmWidgetPreference, screen, this);
        }
	}

	/**
	 * Either removes the home-button screen entirely (system app with dpcActive) or wires its
	 * toggle, its launcher picker and its dimmer handoff.
	 */
	private void initHomeButtonSettings(){
	    // In the removal branch, the screen found under the home-button key is removed from the
	    // functionality category.
	    if(isHomeButtonSolutionActive()) {
            PreferenceCategory functionalityCategory = (PreferenceCategory) findPreference(getString(R.string.pref_category_functionality_key));
            PreferenceScreen defaultLauncherPreference = (PreferenceScreen) findPreference(getString(R.string.setting_home_button_settings_key));
            if (defaultLauncherPreference != null) {
                com.evririo.lockscreen.utils.Logger.d(TAG, "initializeHomeButtonSettings() - remove default launcher preference!");
                functionalityCategory.removePreference(defaultLauncherPreference);
            }
        }
        else {
            final HomeButtonWizardManager wizardManager = HomeButtonWizardManager.getInstance();
            final TwoStatePreference enableHomeButton = (TwoStatePreference) findPreference(getString(R.string.setting_enable_home_button_solution_key));
            // The toggle reflects the actual launcher state from LauncherUtils, not the stored
            // preference value. onActivityResult and the onStart listener resync it the same way.
            enableHomeButton.setChecked(LauncherUtils.isHomeButtonEnabled(this));
            enableHomeButton.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The toggle's new value is reported and then passed to the wizard.
                        // Returning true lets the toggle take that value immediately, before the
                        // wizard completes.
                        boolean value = (Boolean)newValue;
                        analytics.reportHomeButtonWizard(value);
                        wizardManager.showWizard(PreferencesActivity.this, value);
                        return true;
                    }
                });

            // Opens the wizard's launcher picker. Its result comes back to onActivityResult
            // through the request codes that are forwarded to the wizard there.
            findPreference(getString(R.string.setting_set_launcher_after_unlock_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    wizardManager.showLauncherPickerDialog(PreferencesActivity.this);
                    analytics.reportLauncherAfterUnlock();
                    return true;
                }
            });

            // Same dimmer and dismiss-listener handoff as the widgets screen, plus a report that
            // the screen was opened.
            final PreferenceScreen homeButtonScreen = (PreferenceScreen) findPreference(getString(R.string.setting_home_button_settings_key));
            homeButtonScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    dimmer.attachWindow(homeButtonScreen.getDialog().getWindow());
                    homeButtonScreen.getDialog().setOnDismissListener(PreferencesActivity.this);

                    analytics.reportHomeButtonSettingsOpen();

                    return false;
                }

            });
        }
    }
	/**
	 * Decides which "disable start" entry stays visible and attaches the listener that opens the
	 * start-disable dialog.
	 */
	private void initLockScreenPreferences() {
        final Preference disableStartAdvPreference = findPreference(getString(R.string.setting_enable_lockscreen_advance_pref_key));
        // When this cached flag is set, the advanced-screen disable entry is removed and the
        // about-section entry becomes the one that gets the listener.
        Boolean isHidden = Application.getInstance().getSettings().settingsCache.hideDisableAdvance.get();
        if (isHidden) {
            PreferenceScreen advancedSettingsPref = (PreferenceScreen) findPreference(getString(R.string.setting_advanced_key));
            if (advancedSettingsPref != null && disableStartAdvPreference != null) {
                com.evririo.lockscreen.utils.Logger.d(TAG, "initializeEnableLockScreen() - removing disable option!");
                advancedSettingsPref.removePreference(disableStartAdvPreference);
            }
        }

        // These two calls may move entries into the notification category, so they must run before
        // initDisplayPreferences looks up the notification-control key.
        initNotificationControlOption();
        initStartNotificationOption();

        final Preference disableStartPreference = findPreference(getString(R.string.setting_enable_lockscreen_pref_key));
        // When this cached flag is set, the about-category entry is removed. If hideDisableAdvance
        // is also set, the entry selected below is already out of the hierarchy, so its listener
        // has no visible effect.
        boolean isDisableScreenPreferenceEnabled = Application.getInstance().getSettings().settingsCache.disableScreenPreferencesEnabled.get();
        if (isDisableScreenPreferenceEnabled) { //check if to hide
            PreferenceCategory aboutApplicationCategory = (PreferenceCategory) findPreference(getString(R.string.setting_about_app_key));
            if (aboutApplicationCategory != null && disableStartPreference != null) {
                com.evririo.lockscreen.utils.Logger.d(TAG, "initializeEnableLockScreen() - removing disable option!");
                aboutApplicationCategory.removePreference(disableStartPreference);
            }
        }

        // The advanced-screen option is used unless it was hidden
        Preference selectedPreference = isHidden ? disableStartPreference : disableStartAdvPreference;
        if (selectedPreference != null) {
            selectedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clicks are consumed but ignored while force-disabled or while the throttler
                    // is not ready, so no dialog opens.
                    if (forceDisabled || !accessChecker.isReady()) {
                        return true;
                    }

                    // Stored in currentDialog so that onPause can dismiss it, and shown with this
                    // activity as show listener so its window takes the dimmer.
                    currentDialog = new StartDisableDialog(PreferencesActivity.this);
                    currentDialog.setOnShowListener(PreferencesActivity.this);
                    currentDialog.show();

                    analytics.reportStartDialogDisabled("Open", "1", "");
                    return true;
                }
            });
        }
    }


    /**
     * Adds a plain entry under the notification-control key to the notification category.
     * initDisplayPreferences later finds it by that key and either removes it or gives it the
     * click that opens NotificationsControlSettings.
     */
    private void addNotificationControlPreference() {
        final PreferenceCategory notificationCategory = (PreferenceCategory) findPreference(getString(R.string.notification_settings_category_key));
        final Preference notificationControl = new Preference(mContext);
        notificationControl.setKey(mContext.getString(R.string.pref_setup_notifications_control));
        notificationControl.setTitle(mContext.getString(R.string.setting_notification_control));
        // Persistent is set, but a plain Preference stores no value of its own. The key matters
        // here only for the later lookup.
        notificationControl.setPersistent(true);

        notificationCategory.addPreference(notificationControl);


    }
    /**
     * Recreates the enable-notifications checkbox inside the notification category, under the same
     * key as the entry removed from the advanced screen.
     */
    private void addEnableNotificationsPreference() {
        final PreferenceCategory notificationCategory = (PreferenceCategory) findPreference(getString(R.string.notification_settings_category_key));
        final CheckBoxPreference enableNotifications = new CheckBoxPreference(mContext);
        // Boolean.valueOf is true only for the string "true", ignoring case. Any other default
        // string gives false. The key and default are set before addPreference because the stored
        // value or the default is loaded when the preference joins the hierarchy.
        enableNotifications.setDefaultValue(Boolean.valueOf(mContext.getString(R.string.push_messaging_user_enable_notifications_default)));
        enableNotifications.setKey(mContext.getString(R.string.push_messaging_user_enable_notifications_key));
        enableNotifications.setSummary(mContext.getString(R.string.push_messaging_user_enable_notifications_description));
        enableNotifications.setTitle(mContext.getString(R.string.push_messaging_user_enable_notifications_title));
        enableNotifications.setEnabled(true);

        notificationCategory.addPreference(enableNotifications);
    }

    /**
     * When the cached flag is set, the checkbox is taken out of the advanced screen and a new one
     * under the same key is added to the notification category, so the stored choice carries over
     * to the new location.
     */
    private void initStartNotificationOption() {
        boolean isStartNotificationHidden = Application.getInstance().getSettings().settingsCache.startNotificationEnabled.get();
        if (isStartNotificationHidden) {
            PreferenceScreen advancedSettingsPref = (PreferenceScreen) findPreference(getString(R.string.setting_advanced_key));
            Preference disableStartNotificationPref = findPreference(getString(R.string.push_messaging_user_enable_notifications_key));
            if (disableStartNotificationPref != null && advancedSettingsPref != null) {
                com.evririo.lockscreen.utils.Logger.d(TAG, "initializeEnableLockScreen() - removing start notification option!");

                advancedSettingsPref.removePreference(disableStartNotificationPref);
            }

            addEnableNotificationsPreference();
        }

    }
    /**
     * Same move as initStartNotificationOption, for the notification-control entry: removed from
     * the advanced screen when present, then re-added to the notification category.
     */
    private void initNotificationControlOption() {
        boolean isNotificationControlHidden = Application.getInstance().getSettings().settingsCache.notificationControlEnabled.get();
        if (isNotificationControlHidden) {
            PreferenceScreen advancedSettingsPref = (PreferenceScreen) findPreference(getString(R.string.setting_advanced_key));
            Preference notificationControl = findPreference(getString(R.string.pref_setup_notifications_control));
            if (notificationControl != null && advancedSettingsPref != null) {
                com.evririo.lockscreen.utils.Logger.d(TAG, "initializeEnableLockScreen() - removing start notification option!");

                advancedSettingsPref.removePreference(notificationControl);
            }

            addNotificationControlPreference();
        }

    }

	/**
	 * Public entry point for the disable flow. It reports the action, forgets the previous dialog
	 * and shows the follow-up dialog chosen from the cached feedback type.
	 */
	public void onLockScreenDisabled() {
        analytics.reportStartDialogDisabled("Disable action", "1", "");

        // Cleared before showFeedbackDialog assigns the new dialog, so currentDialog never refers
        // to the previous one afterwards.
        currentDialog = null;
        final String type = Application.getInstance().getSettings().iconCache.disableFeedbackType.get();

        com.evririo.lockscreen.utils.Logger.d(TAG, "initializeEnableLockScreen() - remove feedback dialog after disabling Start!");
        showFeedbackDialog(type);

    }

	/**
	 * Only a type equal (ignoring case) to the second-screen feedback value gets
	 * SecondScreenFeedbackDialog. Any other value gets DisableStartPostponeDialog.
	 */
	private void showFeedbackDialog(String type) {
        if (type.equalsIgnoreCase(getString(R.string.disable_second_screen_settings_feedback_value))) {
            currentDialog = new SecondScreenFeedbackDialog(this);
        }
        else {
            currentDialog = new DisableStartPostponeDialog(this);
        }

        currentDialog.setOnShowListener(this);
        currentDialog.show();
    }
	
	/**
	 * Disables the app with SETTINGS as the source, then finishes this activity and
	 * finishAffinity() closes the rest of the task's activities with the same affinity.
	 */
	public void exitSettings() {
        Application.getInstance().disableApp(Application.From.SETTINGS);
        finish();
        finishAffinity();
    }

    /**
     * Goes straight to finish() instead of the default back handling, so the LockerActivity
     * relaunch in finish() also applies to the back key.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * On API 18 (JELLY_BEAN_MR2) and above, the device-settings entry opens the system
     * notification list. Below that, the entry is removed from the notification category.
     */
    private void initDeviceNotificationSettings() {
        PreferenceCategory notificationCategory = (PreferenceCategory) findPreference(getString(R.string.notification_settings_category_key));
        Preference PushNotificationSettings = findPreference(getString(R.string.open_app_notifcaitions_devicesettings_key));
        Preference settings = findPreference(getString(R.string.open_app_notifcaitions_devicesettings_key));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (PushNotificationSettings != null) {
                settings.setOnPreferenceClickListener(createDeviceSettingsClickListener());
            }
        } else if (notificationCategory != null && settings != null) {
            notificationCategory.removePreference(settings);
        }
    }

    /**
     * The listener opens an explicit component inside the system Settings app. Its click result of
     * true means the preference's own intent, if any, is not started.
     */
    @NonNull
    private Preference.OnPreferenceClickListener createDeviceSettingsClickListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Addressed by package and class name rather than by an action, so it depends on
                // that activity existing in the device's Settings app.
                Intent notificationIntent = new Intent().setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$NotificationAppListActivity"));
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                GA.getInstance(getApplicationContext()).reportNotificationSettingsOpen();

                startActivity(notificationIntent);
                return true;
            }
        };
    }

	/**
	 * Aligns the language list with the helper and, when the stored value had no entry, falls back
	 * to showing the current language as the summary.
	 */
	private void initLanguagePreference() {
		com.evririo.lockscreen.ui.utils.LanguagePreferenceHelper languagePreferenceHelper = new com.evririo.lockscreen.ui.utils.LanguagePreferenceHelper(getWindow());
		
		LanguageListPreference screenLanguages = (LanguageListPreference)getPreferenceScreen().findPreference(getString(R.string.pref_screen_languages_key));

        // Captured before alignEntryValues runs, so the emptiness check below reflects the list as
        // inflated, not as aligned.
        CharSequence currentEntry = screenLanguages.getEntry();

		languagePreferenceHelper.alignEntryValues(screenLanguages);

        // No entry matches the current value: show the current language as the summary.
        if(TextUtils.isEmpty(currentEntry)) {
            Application app = Application.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            LocaleState currentLocaleState = LocaleState.getCurrentLocaleState(app, prefs);
            // The summary text comes from LocaleState, resolved against the application and its
            // default preferences rather than against the list's own value.
            String lanString = currentLocaleState.getCurrentLangugae(app, prefs);

            com.evririo.lockscreen.ui.utils.LocaleManager.getLanguageIndex(getResources(), lanString);

            screenLanguages.setSummary(lanString);
            com.evririo.lockscreen.utils.Logger.d(TAG, "initializeLanguage() - set Summary to " + lanString);
        }

        // Every path through this method gives the list the shared dimmer, whether or not the
        // summary was replaced.
        screenLanguages.setDimmer(dimmer);
	}


	/**
	 * Sets up the appearance and advanced entries: the dim period, the advanced screen's dimmer
	 * handoff, the full-screen, roaming and wifi-only toggles, and the notification-control entry.
	 */
	private void initDisplayPreferences() {
		ListPreference screenDimPeriodPreference = (ListPreference)getPreferenceScreen().findPreference(getString(R.string.pref_screen_dim_key));
		
		// When the cached flag says the dim setting is removed, it is taken out of the appearance
		// category. Otherwise it is given the dimmer, and it must then implement
		// ScreenDimmerHolder.
		if(Application.getInstance().getSettings().settingsCache.screenDimSettingRemoved.get()) {
			
			PreferenceCategory appearanceCategory = (PreferenceCategory)findPreference(getString(R.string.setting_appearance_key));
			if(appearanceCategory != null && screenDimPeriodPreference != null) {
				appearanceCategory.removePreference(screenDimPeriodPreference);
			}
		} else {
            ((ScreenDimmerHolder)screenDimPeriodPreference).setDimmer(dimmer);
		}
		
		
		// Opening the advanced screen sends a report, moves the dimmer to its dialog and registers
		// this activity for the dismiss, and returning false keeps the normal open path.
		final PreferenceScreen advancedScreen = (PreferenceScreen)findPreference(getString(R.string.setting_advanced_key));

		advancedScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
				analytics.reportAdvancedSettingsOpen();
		        dimmer.attachWindow(advancedScreen.getDialog().getWindow());
		        advancedScreen.getDialog().setOnDismissListener(PreferencesActivity.this);
		        
		        return false;
		    }

		});
		
		// The listener only reports the new value. Returning true lets the checkbox store it as
		// usual.
		CheckBoxPreference hideStatusBarPreference = (CheckBoxPreference) findPreference(getString(R.string.setting_hide_status_bar));
		hideStatusBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean newValueBoolean = (Boolean) newValue;
				analytics.reportFullScreen(newValueBoolean);
				return true;
			}
		});

        // The lookup finds whichever copy exists, the original in the advanced screen or the one
        // added to the notification category by initNotificationControlOption.
        Preference notificationControl = findPreference(getString(R.string.pref_setup_notifications_control));
        if (notificationControl != null) {
            boolean hideNotificationControl = Application.getInstance().getSettings().settingsCache.hideNotificationControl.get();
            if (hideNotificationControl) {
                // removePreference returns false when the entry is not a direct child of the
                // advanced screen, which is the case after it was moved. The notification category
                // is then tried instead.
                if (!advancedScreen.removePreference(notificationControl)) {
                    PreferenceCategory notificationCategory = (PreferenceCategory) findPreference(getString(R.string.notification_settings_category_key));
                    if (notificationCategory != null) {
                        notificationCategory.removePreference(notificationControl);
                    }
                }
            } else {
                notificationControl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(PreferencesActivity.this, NotificationsControlSettings.class);
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        com.evririo.lockscreen.utils.Logger.d(TAG, "open Notification control activity.");
                        return true;
                    }
                });
            }
        }
		
		// Reports the roaming toggle. Returning true keeps the change.
		CheckBoxPreference dataInRoamingPreference = (CheckBoxPreference) findPreference(getString(R.string.setting_data_in_roaming));
		dataInRoamingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean newValueBoolean = (Boolean) newValue;
				analytics.reportRoaming(newValueBoolean);
				return true;
			}
		});
		
		CheckBoxPreference wifiOnlyPreference = (CheckBoxPreference) findPreference(getString(R.string.setting_wifi_only_pref_key));

        // A resource flag decides visibility. When it is false, the wifi-only toggle is removed
        // from the advanced screen and gets no listener.
        if (getResources().getBoolean(R.bool.wifi_only_pref_visible)){
            wifiOnlyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean newValueBoolean = (Boolean) newValue;
                    analytics.reportWifiOnly(newValueBoolean);
                    return true;
                }
            });
        } else {
            final PreferenceScreen advancedSettings = (PreferenceScreen) findPreference(getString(R.string.setting_advanced_key));
            advancedSettings.removePreference(wifiOnlyPreference);
        }

	}

    /**
     * The listener is a ShareClickListener bound to this activity, so it uses this activity's
     * throttler and analytics field.
     */
    private void initShareAppPreference() {
    	findPreference(getString(R.string.setting_share_key)).setOnPreferenceClickListener(new ShareClickListener(this));
	}

    private PreferenceScreen getAboutAppScreen() {
        return (PreferenceScreen) findPreference(getString(R.string.setting_about_app_title_key));
    }

	/**
	 * Gives each feedback entry a listener that opens a FeedbackDialog with its own description
	 * and extra text. Clicks are ignored while the throttler is not ready.
	 */
	private void initFeedbackPreferences() {
		Preference reportBugPreference = findPreference(getString(R.string.setting_report_a_bug_key));
		getContactUsScreen();
		reportBugPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
                // For both the bug and feature dialogs, the destination address is the
                // mailForReports value from the icon cache.
                if (accessChecker.isReady()) {
                    analytics.applicationSettingReporter.reportBug();

                    final FeedbackDialog dialog = new FeedbackDialog(
                            PreferencesActivity.this,
                            true,
                            getString(R.string.setting_report_a_bug_description),
                            getString(R.string.setting_a_bug_extra),
                            Application.getInstance().getSettings().iconCache.mailForReports.get(),
                            false);

                    dialog.show();
                }
				return true;
			}
		});

		findPreference(getString(R.string.setting_suggest_a_new_feature_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
                if (accessChecker.isReady()) {
                    analytics.applicationSettingReporter.reportFeatureSuggestion();

                    final FeedbackDialog dialog = new FeedbackDialog(
                            PreferencesActivity.this,
                            true,
                            getString(R.string.setting_suggest_a_new_feature_description),
                            getString(R.string.setting_a_new_feature_extra),
                            Application.getInstance().getSettings().iconCache.mailForReports.get(),
                            false);

                    dialog.show();
                }
				return true;
			}
		});
		
		findPreference(getString(R.string.setting_report_copyright_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
                if (accessChecker.isReady()) {
                    analytics.applicationSettingReporter.reportCopyright();

                    final FeedbackDialog dialog = new FeedbackDialog(
                            PreferencesActivity.this,
                            true,
                            getString(R.string.setting_report_copyright_description),
                            getString(R.string.setting_copyright_extra),
                            getString(R.string.setting_copyright_mail),
                            false);

                    dialog.show();
                }
				return true;
			}
		});
		
		// Returning false after the report lets the contact-us screen open normally.
		findPreference(getString(R.string.setting_contact_us_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				analytics.applicationSettingReporter.reportContactUs();
				return false;
			}
		});
		
	}
	
	private PreferenceScreen getContactUsScreen() {
		return (PreferenceScreen) findPreference(getString(R.string.setting_contact_us_key));
	}
	
	/**
	 * Opens the FAQ page inside MainWebViewActivity, or shows a no-network toast when
	 * ConnectivityStateReceiver says data is not allowed. The click is consumed in both cases.
	 */
	private void initFaqPreference() {
		findPreference(getString(R.string.setting_faq_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// checking that data connection is allowed
				if(!ConnectivityStateReceiver.getInstance().isDataAllowed()) {
					// show message
					Toast.makeText(mContext, R.string.connection_state_no_network, Toast.LENGTH_SHORT).show();
				}
                else {
                    // The FAQ URL from resources is sent as the intent data with ACTION_VIEW, and
                    // the target class is set explicitly.
                    Intent intent = new Intent(PreferencesActivity.this,
                                                MainWebViewActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setData(Uri.parse(getString(R.string.setting_faq_url)));
                    PreferencesActivity.this.startActivity(intent);
                }

				return true;
			}
		});
	}
	
	/**
	 * Fills the about section, decides whether the developer screen is shown, hidden behind taps
	 * or removed, and then attaches the privacy-policy and terms intents.
	 */
	private void initAboutAppPreferences() {
        // Any exception from the about setup is logged by the catch below, and the method goes on
        // to the link setup, so a missing about entry does not stop the activity from opening.
        try {
            Preference preference = findPreference(getString(R.string.setting_about_app_key));
            preference.setTitle(getString(R.string.setting_about_app));

            final PreferenceScreen aboutAppScreen = (PreferenceScreen) findPreference(getString(R.string.setting_about_app_title_key));

            Preference appVersionPreference = findPreference(getString(R.string.setting_app_version_key));
            Preference releaseDatePreference = findPreference(getString(R.string.setting_release_date_key));

            final com.evririo.lockscreen.utils.appinfo.AppInfo appInfo = Application.getInstance().getAppInfo();
            appVersionPreference.setSummary(appInfo.getVersionName());
            // This summary is set from the app info's flavor, not from a date.
            releaseDatePreference.setSummary(appInfo.getFlavor());

            // When the key has never been written, the developer screen counts as hidden.
            // initDeveloperOptions writes false, so once revealed it stays visible on later
            // launches.
            devOptionsHidden = mPreferences.getBoolean("is_dev_options_hidden_key", true);
            devOptionsDisabled = Application.getInstance().getSettings().settingsCache.hideDeveloperOptions.get();
            final PreferenceScreen devOptionsPreference = (PreferenceScreen) findPreference(getString(R.string.setting_dev_options_title_key));
            // Removed when either disabled or hidden. Only the disabled case also greys out the
            // version and flavor entries, so in the merely-hidden case they stay tappable for the
            // reveal.
            if (devOptionsDisabled || devOptionsHidden) {
                aboutAppScreen.removePreference(devOptionsPreference);
                if(devOptionsDisabled) {
                    appVersionPreference.setEnabled(false);
                    appVersionPreference.setSelectable(false);
                    releaseDatePreference.setEnabled(false);
                    releaseDatePreference.setSelectable(false);
                }
            } else {
                initDeveloperOptions();
            }

            // Tap listeners are attached whenever developer options are not disabled, even if
            // already visible. maybeShowDevOptions then does nothing because devOptionsHidden is
            // false.
            if(!devOptionsDisabled){
                setupDevOptionsTapListeners(aboutAppScreen, appVersionPreference, releaseDatePreference, devOptionsPreference);
            }

            aboutAppScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    dimmer.attachWindow(aboutAppScreen.getDialog().getWindow());
                    aboutAppScreen.getDialog().setOnDismissListener(PreferencesActivity.this);

                    return false;
                }
            });
        } catch (Exception e){
            // The exception is only logged. The partial setup done before it stays as it was.
            com.evririo.lockscreen.utils.Logger.w(TAG, e);
        }

        // Add link to privacy policy page
        Uri privacyPolicyUri = Uri.parse(getString(R.string.view_privacy_policy_url))
                .buildUpon()
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build();

        findPreference(getString(R.string.settings_view_privacy_policy));
        getAboutAppScreen();
        // The policy link carries the device language. For example, with Locale.getDefault() in
        // German, "lang=de" is appended to the resource URL. With no click listener consuming the
        // click, tapping the entry starts this intent in a new task.
        findPreference(getString(R.string.settings_view_privacy_policy)).setIntent(new Intent(
                        Intent.ACTION_VIEW, privacyPolicyUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // Add link to terms of use page
        Uri useTermsUri = Uri.parse(getString(R.string.view_use_terms_url))
                .buildUpon()
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build();

        findPreference(getString(R.string.settings_view_use_terms));
        // Same pattern as the policy link, using the terms-of-use URL with the same "lang"
        // parameter.
        findPreference(getString(R.string.settings_view_use_terms)).setIntent(new Intent(
                                Intent.ACTION_VIEW, useTermsUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

    /**
     * Gives the version and flavor entries separate tap counters, and each tap asks
     * maybeShowDevOptions whether to reveal the developer screen.
     */
    private void setupDevOptionsTapListeners(final PreferenceScreen aboutAppScreen,
                                             Preference appVersionPreference,
                                             Preference releaseDatePreference,
                                             final PreferenceScreen devOptionsPreference){
        appVersionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Each listener counts only its own taps. For example, three taps on version and two
            // on flavor leave the counters at 3 and 2, so neither reaches 5.
            private int taps = 0;
            @Override
            public boolean onPreferenceClick(Preference preference) {
                taps++;
                maybeShowDevOptions(aboutAppScreen, devOptionsPreference, taps);
                return true;
            }
        });
        releaseDatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            private int taps = 0;
            @Override
            public boolean onPreferenceClick(Preference preference) {
                taps++;
                maybeShowDevOptions(aboutAppScreen, devOptionsPreference, taps);
                return true;
            }
        });
    }

    /**
     * Reveals on every fifth tap of one entry (5, 10, ...) while still hidden. The first reveal
     * clears devOptionsHidden, so later multiples of 5 do nothing.
     */
    private void maybeShowDevOptions(PreferenceScreen root, PreferenceScreen devOptionsPreference, int taps){
        if(devOptionsHidden && taps % 5 == 0){
            devOptionsHidden = false;
            root.addPreference(devOptionsPreference);
            initDeveloperOptions();
            Toast.makeText(PreferencesActivity.this, getString(R.string.setting_dev_options_unlocked_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wires the developer entries: app info, application details, the IMEI toggle, the OSD and
     * memory defaults, sync now and self-destruct.
     */
    private void initDeveloperOptions(){
        // Persisting false here makes onCreate on the next launch skip the hidden state and call
        // this method directly.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("is_dev_options_hidden_key", false);
        editor.apply();

        // The try covers only the app-info lookup. A failure there is logged and the remaining
        // developer entries are still wired.
        try {
            findPreference(getString(R.string.setting_app_info_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    PermissionChecker permissionChecker = PermissionChecker.getInstance();
                    // When the permission is missing, only the request is made.
                    // showApplicationInfo runs on a later tap once the permission is granted.
                    if (!permissionChecker.isGranted(PermissionsGroup.READ_PHONE_STATE)) {
                        permissionChecker.request(PermissionRequestReason.USE_FEATURE, PermissionsGroup.READ_PHONE_STATE);
                    } else {
                        showApplicationInfo();
                    }

                    return true;
                }
            });
        }catch (Exception e){
            com.evririo.lockscreen.utils.Logger.w(TAG, e);
        }

        initApplicationDetailsPreference();

        // Opens a confirmation dialog that flips IdentityManager's use-IMEI setting.
        Preference imeiPreference = findPreference(getString(R.string.setting_IMEI_mode_key));
        imeiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final IdentityManager identityManager = IdentityManager.getInstance();
                final boolean isUseImei = identityManager.isUseImei();
                // The message is formatted with the value the setting would switch to. For
                // example, when isUseImei is false it shows "true".
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreferencesActivity.this).setMessage(
                                                    getString(R.string.imei_id_dialog_text, String.valueOf(!isUseImei)))
                                                 .setCancelable(true)
                                                 .setPositiveButton(R.string.dialog_confirm_enable_positive,
                                                         new DialogInterface.OnClickListener() {
                                                             public void onClick(DialogInterface dialog, int id) {
                                                                 // The toast reads the value back after setting it,
                                                                 // so it shows what IdentityManager actually holds.
                                                                 identityManager.setUseImei(!isUseImei);
                                                                 Toast.makeText(PreferencesActivity.this, getString(R.string.imei_id_dialog_status, String.valueOf(identityManager.isUseImei())),
                                                                         Toast.LENGTH_SHORT).show();
                                                                 dialog.cancel();
                                                             }
                                                         })
                                                 .setNegativeButton(R.string.dialog_confirm_enable_negetive,
                                                         new DialogInterface.OnClickListener() {
                                                             public void onClick(DialogInterface dialog, int id) {
                                                                 dialog.cancel();
                                                             }
                                                         });

                // Kept in infoDialog so that onStop can dismiss it if the activity stops while it
                // is open.
                infoDialog = com.evririo.lockscreen.utils.AppUtils.showDialogSafe(alertDialog);

                return true;
            }
        });
        // setChecked(false) on a stored two-state preference persists false, so this runs only on
        // the first setup and leaves later choices alone.
        if(!mPreferences.contains(getString(R.string.setting_OSD_stats_key))) {
            ((TwoStatePreference) findPreference(getString(R.string.setting_OSD_stats_key))).setChecked(false);
        }

        if(!mPreferences.contains(getString(R.string.setting_memory_usage_key))) {
            ((TwoStatePreference) findPreference(getString(R.string.setting_memory_usage_key))).setChecked(false);
        }
        // Sync and self-destruct are wired last. They exist only inside the developer screen, so
        // they are set up only when that screen is active.
        initSyncNowPreference();
        initSelfDestructPreference();
    }

    /**
     * Opens the system "App info" page for this package.
     */
    private void initApplicationDetailsPreference() {
        findPreference(getString(R.string.setting_application_details_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final String packageName = PreferencesActivity.this.getPackageName();
                    // The data URI takes the form "package:<name>", built from this activity's
                    // package name, which is the form the details action expects.
                    final Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null));
                    appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(appSettingsIntent);

                    return true;
                }
            });

    }
    /**
     * Starts a customization sync and locks the entry until a delayed task restores it.
     */
    private void initSyncNowPreference(){
        final Preference syncNow = findPreference(getString(R.string.setting_sync_now_key));
        syncNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Queues work built by CustomizationService.createIntent with the arguments true,
                // true, "developer" and this activity as context.
                CustomizationService.enqueueWork(CustomizationService.createIntent(true, true, "developer", mContext));
                // Disabling the entry stops repeated taps from queuing more work until the delayed
                // reset runs.
                syncNow.setEnabled(false);
                syncNow.setSummary(R.string.syncing_now_description);
                resetSyncSummary();
                return true;
            }

            private void resetSyncSummary() {
                // After a delay of 10000 on the UI-thread handler, the original summary comes back
                // and the entry is enabled again.
                ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncNow.setSummary(R.string.setting_sync_now_description);
                        syncNow.setEnabled(true);
                    }

                }, 10000);
            }

        });
    }
    /**
     * Two-tap confirmation. The first tap arms the entry and the second tap schedules the
     * self-destruct, unless the delayed reset disarms it in between.
     */
    private void initSelfDestructPreference() {
        final Preference selfDestruct = findPreference(getString(R.string.setting_self_destruct_key));
        selfDestruct.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Per-listener state: true from the first tap until the delayed reset runs.
            private boolean pending = false;
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The first tap changes the summary to the final warning and starts the reset
                // timer. The entry is not disabled, so it can be tapped again to confirm.
                if(!pending){
                    pending = true;
                    selfDestruct.setSummary(R.string.setting_self_destruct_description_final);
                    resetDestructSummary();
                } else {
                    // The confirming tap schedules with the argument 30 and disables the entry.
                    // The pending reset still runs later and restores the initial summary.
                    SelfDestructMechanism.create().scheduleSelfDestruct(30);
                    selfDestruct.setEnabled(false);
                }
                return true;
            }

            private void resetDestructSummary() {
                // After a delay of 5000, the initial summary returns and pending is cleared.
                // Confirming after that needs two taps again.
                ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selfDestruct.setSummary(R.string.setting_self_destruct_description_initial);
                        pending = false;
                    }

                }, 5000);
            }

        });
    }

    /**
     * An inner class, so it reaches the outer activity's accessChecker, analytics field and
     * getString. The click is consumed whether or not sharing starts.
     */
    private class ShareClickListener implements Preference.OnPreferenceClickListener {
        private Activity mActivity;

        public ShareClickListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // When the throttler is not ready, nothing is reported or shared.
            if (accessChecker.isReady()) {
                analytics.reportShareStart();
                ShareHelper.share(mActivity,
                        getString(R.string.application_name),
                        getPackageName(),
                        "ActiveLockScreen",
                        "NA");
            }
            return true;
        }
    }

    /**
     * Gathers identity and configuration values on a worker thread through the AsyncTask contract,
     * then shows them in a dialog that can share an extended text version.
     */
    public void showApplicationInfo() {
        ExecutorsController.INSTANCE.executeTask(new AsyncTask<Void, Void, String>() {


            // Belongs to one task instance, so each call starts with an empty buffer.
            private final StringBuilder output = new StringBuilder();

            // Runs off the main thread. It performs no UI work and only appends lines to output.
            @Override
            protected String doInBackground(Void... params) {
                final Application context = Application.getInstance();
                final CacheManager cacheManager = context.getSettings();
                final IdentityManager identityManager = IdentityManager.getInstance();
                final PluginPreferences pluginPreferences = CustomizationManager.getInstance(context);

                appendField("SUID", identityManager.getSuid());
                appendField("AID", identityManager.getAid());
                appendField("OOF", identityManager.getOptOut());

                appendField("IMEI", identityManager.getImei());
                appendField("MAC", identityManager.getMac());
                appendField("USE IMEI", identityManager.isUseImei());

                appendField("Preload Partner", context.getAppServices().getPreloadPartner());
                String envName = pluginPreferences.getString("envName", "<unknown>");
                appendField("User group", envName);
                String distribution = pluginPreferences.getString("distribution_partner", "<unknown>");
                appendField("Distribution Partner", distribution);

                // Objects are added through String.valueOf, so each line shows whatever that
                // object's toString returns.
                appendField("App Pkg Info", context.getAppInfo());
                appendField("Certificate", context.getCertificateIssuers());
                appendField("allow_silent_upgrade", cacheManager.settingsCache.allowSilentUpgrade);
                appendField("isStoreVersion", cacheManager.settingsCache.isStoreVersion());
                appendField("HomeMcc", CustomizationConnector.getHomeMcc());
                appendField("Device Year Class", context.getDeviceYearClass());
                PushProvider pushProvider = context.getService(PushProvider.class);
                appendField("Push Messaging User ID", pushProvider.getUserId());
                appendField("DT_Token", IdentityManager.getStoredToken(mContext));

                return output.toString();
            }

            // A null value prints as the text "null". For example, appendField("AID", null) adds
            // "AID: null\n".
            private void appendField(@NonNull String name, @Nullable Object value) {
                output.append(name)
                        .append(": ")
                        .append(String.valueOf(value))
                        .append("\n");
            }

            // Runs on the main thread after doInBackground finishes, so the dialog is built there.
            @Override
            protected void onPostExecute(String appInfo) {
                showInfoDialog(appInfo);
            }

            // The Share button extends the collected text with resource and preference values.
            // Close only cancels the dialog.
            protected void showInfoDialog(final String info) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle("Application Info");
                alertDialog.setMessage(info);
                alertDialog.setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        Resources resources = getResources();
                        // Starts from the collected info, then adds sections of boolean, string
                        // and integer resources as "name: value" lines, each ending with a
                        // newline.
                        String lilComment = info;
                        ShareCompat.IntentBuilder shareCompatIntent = ShareCompat.IntentBuilder.from(PreferencesActivity.this);
                        lilComment = lilComment + "==================== \n";

                        lilComment = lilComment + "====== Booleans: === \n";
                        lilComment = lilComment + "hide_status_bar_defult_value: " + resources.getBoolean(R.bool.hide_status_bar_defult_value) + "\n";
                        lilComment = lilComment + "is_launcher_enabled_value: " + resources.getBoolean(R.bool.is_launcher_enabled_value) + "\n";
                        lilComment = lilComment + "is_need_to_display_use_native_security_option: " + resources.getBoolean(R.bool.is_need_to_display_use_native_security_option) + "\n";
                        lilComment = lilComment + "show_security_before_start_default_value: " + resources.getBoolean(R.bool.show_security_before_start_default_value) + "\n";
                        lilComment = lilComment + "is_ad_enabled_by_default: " + resources.getBoolean(R.bool.is_ad_enabled_by_default) + "\n";
                        lilComment = lilComment + "is_logging_enabled: " + resources.getBoolean(R.bool.is_logging_enabled) + "\n";
                        lilComment = lilComment + "wait_for_provisioning: " + resources.getBoolean(R.bool.wait_for_provisioning) + "\n";
                        lilComment = lilComment + "is_virtual_themes_enabled_by_default: " + resources.getBoolean(R.bool.is_virtual_themes_enabled_by_default) + "\n";
                        lilComment = lilComment + "lock_after_boot: " + resources.getBoolean(R.bool.lock_after_boot) + "\n";
                        lilComment = lilComment + "is_display_reenable_confirmation_dialog: " + resources.getBoolean(R.bool.is_display_reenable_confirmation_dialog) + "\n";
                        lilComment = lilComment + "wifi_only_pref_visible: " + resources.getBoolean(R.bool.wifi_only_pref_visible) + "\n";
                        lilComment = lilComment + "wifi_only_pref_default_value: " + resources.getBoolean(R.bool.wifi_only_pref_default_value) + "\n";
                        lilComment = lilComment + "force_imei_default_value: " + resources.getBoolean(R.bool.force_imei_default_value) + "\n";
                        lilComment = lilComment + "display_short_tutorial_version: " + resources.getBoolean(R.bool.display_short_tutorial_version) + "\n";
                        lilComment = lilComment + "use_fast_animation: " + resources.getBoolean(R.bool.use_fast_animation) + "\n";
                        lilComment = lilComment + "use_date_format_from_settings: " + resources.getBoolean(R.bool.use_date_format_from_settings) + "\n";
                        lilComment = lilComment + "zte_mode: " + resources.getBoolean(R.bool.zte_mode) + "\n";
                        lilComment = lilComment + "is_save_load_preload_resources: " + Application.getInstance().getSettings().settingsCache.saveLoadPreloadResources + "\n";
                        lilComment = lilComment + "emergency_dailer_button_enabled_default_value: " + resources.getBoolean(R.bool.emergency_dailer_button_enabled_default_value) + "\n";
                        lilComment = lilComment + "exclude_default_theme: " + resources.getBoolean(R.bool.exclude_default_theme) + "\n";
                        lilComment = lilComment + "disable_developer_options_menu: " + resources.getBoolean(R.bool.disable_developer_options_menu) + "\n";
                        lilComment = lilComment + "enable_notification_bar_scrolling: " + resources.getBoolean(R.bool.enable_notification_bar_scrolling) + "\n";
                        lilComment = lilComment + "invert_theme_icons: " + resources.getBoolean(R.bool.invert_theme_icons) + "\n";
                        lilComment = lilComment + "show_launcher_icon: " + resources.getBoolean(R.bool.show_launcher_icon) + "\n";
                        lilComment = lilComment + "display_rate_us: " + resources.getBoolean(R.bool.display_rate_us) + "\n";
                        lilComment = lilComment + "allow_silent_upgrade: " + resources.getBoolean(R.bool.allow_silent_upgrade) + "\n";
                        lilComment = lilComment + "security_show_emergency_call: " + resources.getBoolean(R.bool.security_show_emergency_call) + "\n";
                        lilComment = lilComment + "spreadtrum_delay_fix: " + resources.getBoolean(R.bool.spreadtrum_delay_fix) + "\n";
                        lilComment = lilComment + "use_splash_screen: " + resources.getBoolean(R.bool.use_splash_screen) + "\n";
                        lilComment = lilComment + "gallery_plugin_enabled_by_default: " + resources.getBoolean(R.bool.gallery_plugin_enabled_by_default) + "\n";
                        // Read from shared preferences, with the boolean resource as the fallback
                        // when nothing is stored.
                        lilComment = lilComment + "external_sites_default_value: " + sharedPreferences.getBoolean(resources.getString(R.string.external_sites_enabled_default_value_key), resources.getBoolean(R.bool.external_sites_default_value)) + "\n";

                        lilComment = lilComment + "====== Strings: ========= \n";
                        lilComment = lilComment + "partner_id: " + resources.getString(R.string.partner_id) + "\n";
                        lilComment = lilComment + "screen_dim_period_default_value: " + resources.getString(R.string.screen_dim_period_default_value) + "\n";
                        lilComment = lilComment + "rate_url: " + resources.getString(R.string.rate_url) + "\n";
                        lilComment = lilComment + "app_name_to_change: " + resources.getString(R.string.app_name_to_change) + "\n";
                        lilComment = lilComment + "load_more_themes_selected_method: " + resources.getString(R.string.load_more_themes_selected_method) + "\n";
                        lilComment = lilComment + "enable_specific_preload_Theme: " + resources.getString(R.string.enable_specific_preload_Theme) + "\n";
                        lilComment = lilComment + "unlock_sound_default_value: " + resources.getString(R.string.unlock_sound_default_value) + "\n";
                        lilComment = lilComment + "setting_support_mail: " + resources.getString(R.string.setting_support_mail) + "\n";
                        lilComment = lilComment + "fake_home_mcc: " + resources.getString(R.string.fake_home_mcc) + "\n";

                        lilComment = lilComment + "====== Integers: ========== \n";
                        lilComment = lilComment + "default_theme_name_to_use: " + resources.getInteger(R.integer.default_theme_name_to_use) + "\n";
                        lilComment = lilComment + "default_clock_widgets_size_percent: " + resources.getInteger(R.integer.default_clock_widgets_size_percent) + "\n";
                        lilComment = lilComment + "default_date_widgets_size_percent: " + resources.getInteger(R.integer.default_date_widgets_size_percent) + "\n";
                        lilComment = lilComment + "default_battery_widgets_size_percent: " + resources.getInteger(R.integer.default_battery_widgets_size_percent) + "\n";

                        // The chooser sends the whole text as plain text with a fixed subject, and
                        // the info dialog is then cancelled.
                        shareCompatIntent.setChooserTitle("Application Info")
                                .setText(lilComment)
                                .setType("text/plain")
                                .setSubject("Application Info")
                                .startChooser();
                        dialog.cancel();
                    }
                });
                alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Shown through showDialogSafe like the IMEI dialog. This one is not kept in
                // infoDialog, so onStop does not dismiss it.
                com.evririo.lockscreen.utils.AppUtils.showDialogSafe(alertDialog);
            }
        }, new Void[0]);
    }

    /**
     * For one search provider, the search customization entry is removed and no language query is
     * made. Otherwise an ordered broadcast asks the voice recognizer for its languages, and
     * voiceLanguageCallback handles the result.
     */
    private void initVoiceSearchLanguage() {
        SearchProviderEntity searchProviderEntity = SearchProviders.getProviderEntity(getApplicationContext());
        // The comparison is against a single ProviderName enum constant, and == is enough for enum
        // values.
        if(searchProviderEntity.getProviderName() == SearchProviderEntity.ProviderName.YAHOO) {
            PreferenceCategory functionalityCategory = (PreferenceCategory) findPreference(getString(R.string.pref_category_functionality_key));
            Preference customizationPreference = findPreference(getString(R.string.setting_search_customization_key));
            if (functionalityCategory != null && customizationPreference != null) {
                functionalityCategory.removePreference(customizationPreference);
            }
            return;
        }
        // The receiver is passed to sendOrderedBroadcast as the final result receiver, so its
        // callback runs after every receiver of the broadcast has added its result.
        LanguageReceiver broadcastReceiver = new LanguageReceiver();
        broadcastReceiver.setCallback(voiceLanguageCallback);
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);


        boolean isGoogleQuickSearchBoxInstalled = false;
        PackageManager packageManager = getPackageManager();
        // Each installed package is checked. Any package name containing the quick search box name
        // marks it installed and restricts the broadcast to that package.
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);

        for(PackageInfo packageInfo : packages) {
            if(packageInfo.packageName.contains("com.google.android.googlequicksearchbox")) {
                com.evririo.lockscreen.utils.Logger.d(TAG, packageInfo.packageName + ", " + packageInfo.versionName);
                isGoogleQuickSearchBoxInstalled = true;
                detailsIntent.setPackage("com.google.android.googlequicksearchbox");
            }
        }

        com.evririo.lockscreen.utils.Logger.d(TAG, "Did You Find Google Quick Search Box " + isGoogleQuickSearchBoxInstalled);

        // The initial result code is RESULT_OK, with no permission, scheduler, data or extras.
        // When no package matched, the broadcast stays unrestricted.
        sendOrderedBroadcast(
                detailsIntent,
                null,
                broadcastReceiver,
                null,
                Activity.RESULT_OK,
                null,
                null);
    }

    /**
     * Forwards home-button wizard results, closes settings after a successful wallpaper pick, and
     * always resyncs the home-button toggle afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are resource ids. Codes that do not match any case simply skip to the
        // toggle resync below.
        switch(requestCode) {
            case R.id.hbw__launcher_was_cleared:
                HomeButtonWizardManager.disableLauncherComponent(this);
                break;

           case R.id.hbw__set_launcher_after_clear:
           case R.id.hbw__set_launcher_after_unlock_id:
               HomeButtonWizardManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
               break;

            // Only RESULT_OK finishes, which through finish() may reopen LockerActivity. A
            // cancelled pick keeps settings open.
            case R.id.settings_wallpaper_select: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
            }
        }
        // Guarded because the toggle is absent when initHomeButtonSettings removed the home-button
        // screen.
        final TwoStatePreference enableHomeButton = (TwoStatePreference) findPreference(getString(R.string.setting_enable_home_button_solution_key));
        if(enableHomeButton!=null)
            enableHomeButton.setChecked(LauncherUtils.isHomeButtonEnabled(this));

    }

	/**
	 * Every exit path that calls finish(), including back and a wallpaper result, first relaunches
	 * LockerActivity while the locker is enabled and not force-disabled.
	 */
	@Override
	public void finish() {
        if(Application.getInstance().isLockerEnabled() && !forceDisabled) {
            Intent addIntent = new Intent(getApplicationContext(), LockerActivity.class);
            addIntent.putExtra("origin", "NA");
            startActivity(addIntent);
        }
		super.finish();
	}
	
	/**
	 * Refreshes the dim-period summary, then re-enables the nested screens after a short delay.
	 */
	@Override
	public void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.PreferencesActivity");
        super.onResume();

        // Refreshed on each resume, because the stored dim period may have changed while this
        // activity was in the background.
        ListPreference screenDimPeriodPreference = (ListPreference)getPreferenceScreen().findPreference(getString(R.string.pref_screen_dim_key));
        if(screenDimPeriodPreference != null) {
            screenDimPeriodPreference.setSummary(screenDimPeriodPreference.getEntry());
        }

        // Posted with a delay of 100 on the UI-thread handler rather than run directly, so
        // enableScreenPreferences runs after the resume has finished.
        ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {

            @Override
            public void run() {
                enableScreenPreferences();
            }
        }, 100);
	}

	/**
	 * Dismisses and forgets the disable-flow dialog, so it does not stay open after the activity
	 * leaves the foreground.
	 */
	@Override
	public void onPause() {
        super.onPause();

        if(currentDialog != null) {
		    currentDialog.dismiss();
            currentDialog = null;
        }
	}

    /**
     * Registers a wizard listener that resyncs the toggle on each launcher choice. onStop replaces
     * it with null.
     */
    @Override
    public void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.PreferencesActivity");
        super.onStart();

        // The listener looks the toggle up without a null check, so it expects the home-button
        // screen to still be present.
        HomeButtonWizardManager.getInstance().setListener(new LauncherChoiceListener() {
            @Override
            public void onChoice(boolean enabled) {
                final TwoStatePreference enableHomeButton = (TwoStatePreference) findPreference(getString(R.string.setting_enable_home_button_solution_key));
                enableHomeButton.setChecked(LauncherUtils.isHomeButtonEnabled(PreferencesActivity.this));
            }
        });
    }

    /**
     * Clears the wizard listener registered in onStart and dismisses any open IMEI dialog before
     * stopping.
     */
    @Override
	public void onStop() {
        HomeButtonWizardManager.getInstance().setListener(null);

        // Cleared after dismissal, so a second onStop does not dismiss it again.
        if(infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
		super.onStop();
	}

	/**
	 * Handles three keys: dim period, voice language and UI language. All other keys are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The dim change updates the list summary and then refreshes the dimmer for this
		// activity's window.
		if(key.equals(getString(R.string.pref_screen_dim_key))) {
			ListPreference screenDimPeriodPreference = (ListPreference)getPreferenceScreen()
					.findPreference(getString(R.string.pref_screen_dim_key));
			screenDimPeriodPreference.setSummary(screenDimPeriodPreference.getEntry());
			
			// Re-attaching before contextUpdated makes the refresh apply to the activity window
			// even if a dialog had the dimmer.
			dimmer.attachWindow(getWindow());

            dimmer.contextUpdated(this);

		}
        else if(key.equals(
                getString(R.string.voice_recognition_language_settings_key))) {
            // The summary is rebuilt with the same format string that voiceLanguageCallback uses.
            ListPreference searchIn = (ListPreference) getPreferenceScreen()
                    .findPreference(getString(R.string.voice_recognition_language_settings_key));
            searchIn.setSummary(getString(R.string.voice_recognition_language_settings_summary,
                                                                        searchIn.getEntry()));
        } else if (key.equals(getString(R.string.pref_screen_languages_key))) {
		    // A null value (nothing stored) skips the update, so no locale is applied and nothing
		    // is recreated.
		    String locale = prefs.getString(getString(R.string.pref_screen_languages_key), null);
            if(locale != null) {
                com.evririo.lockscreen.utils.Logger.d(TAG, "onSharedPreferenceChanged() - setLanguage: " + locale);
                com.evririo.lockscreen.ui.utils.LocaleManager.setLanguage(locale);

                // The current LockerActivity, if any, is recreated so that it picks up the new
                // language.
                LockerActivity LA = LockerActivity.getCurrentActivity();
                if(LA != null) {
                    com.evririo.lockscreen.utils.Logger.d(TAG, "onSharedPreferenceChanged() - Start language has changed! calling LockerActivity.recreate()!");
                    LA.recreate();
                }

                // This activity is recreated through the executor's main-thread runner, so the
                // settings screen is rebuilt in the new language.
                ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        com.evririo.lockscreen.utils.Logger.d(TAG, "onSharedPreferenceChanged() - recreating Preferences Activity with the new language!");
                        PreferencesActivity.this.recreate();
                    }
                });
            }
        }

	}

    /**
     * Registered as the show listener for the disable and feedback dialogs. The dimmer moves to
     * the shown dialog's window, and non-Dialog interfaces are ignored.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        if (dialog instanceof Dialog) {
            final Window window = ((Dialog) dialog).getWindow();
            dimmer.attachWindow(window);
        }
    }

    /**
     * Registered as the dismiss listener for the nested screens' dialogs. The dimmer is refreshed
     * for this activity and moved back to its window.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        dimmer.contextUpdated(this);
        dimmer.attachWindow(getWindow());
    }

}
