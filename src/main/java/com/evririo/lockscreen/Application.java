/*
 * Boots the lock-screen application and holds the process-wide state every other component reaches
 * through getInstance. attachBaseContext first picks the language and wraps the base context in a
 * localized one, then onCreate starts WorkManager and runs initializeApp. initializeApp builds
 * settings, preferences and the service manager, resolves activation mode and version migration,
 * and, only in the main process, wires plugins, the locker service and broadcast receivers. The
 * activation mode, the enable-lockscreen flag and the force_disable flag live in default
 * SharedPreferences and are changed through setLockerEnabled, which feeds updateLockerState and
 * the customization service. Startup work that must wait for plugins and settings is queued on the
 * StartupTasks gate.
 */
package com.evririo.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsCallback;
import android.support.multidex.MultiDexApplication;

import androidx.work.WorkManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;

import com.evririo.lockscreen.ads.AdConfigReceiver;
import com.evririo.lockscreen.agent.DownloadManagerBroadcastReceiver;
import com.evririo.lockscreen.agent.UpgradeConsumer;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.appservices.PartnerStore;
import com.evririo.lockscreen.appservices.ServiceManager;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.customization.CustomizationDelayReceiver;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.customization.CustomizationService;
import com.evririo.lockscreen.customization.IconFetcherReceiver;
import com.evririo.lockscreen.customization.MarketConfigReceiver;
import com.evririo.lockscreen.customtabs.CustomTabsConnection;
import com.evririo.lockscreen.disable.DisableStartManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.launcher.HomeButtonWizardManager;
import com.evririo.lockscreen.launcher.Launcher;
import com.evririo.lockscreen.launcher.LauncherUtils;
import com.evririo.lockscreen.manager.ManagerServiceClient;
import com.evririo.lockscreen.modules.ModuleManager;
import com.evririo.lockscreen.mznotifications.NotificationsService;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.PluginPreferences;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.external.ExternalPluginManager;
import com.evririo.lockscreen.plugins.gallery.PersonalGalleryPlugin;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.plugins.quicksettings.QuickSettingsPlugin;
import com.evririo.lockscreen.pushmessaging.PushProvider;
import com.evririo.lockscreen.receivers.AppAddedBroadcastReceiver;
import com.evririo.lockscreen.receivers.AppRemoveBroadcastReceiver;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.RecommendationVersionReceiver;
import com.evririo.lockscreen.security.fingerprint.LockSecurityManager;
import com.evririo.lockscreen.settings.SettingsStrategy;
import com.evririo.lockscreen.settings.views.fontManipulation.FontNameConverter;
import com.evririo.lockscreen.settings.views.fontManipulation.IdentityFontNameConverter;
import com.evririo.lockscreen.settings.views.fontManipulation.PreloadFontNameConverter;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.statistics.UserActionStore;
import com.evririo.lockscreen.theme.PackageTheme2;
import com.evririo.lockscreen.theme.ShowHideVThemeReceiver;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.ui.utils.LocaleManager;
import com.evririo.lockscreen.ui.utils.LocaleState;
import com.evririo.lockscreen.userConsent.UserConsentManager;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.appinfo.AppInfo;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.debug.Tracer;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;
import com.evririo.lockscreen.utils.preference.TimestampResource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.evririo.lockscreen.utils.suspendMonetization.SuspendMonetizationHandler;
import com.evririo.lockscreen.utils.throttle.ConditionGate;
import com.facebook.device.yearclass.YearClass;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.yahoo.mobile.client.share.search.location.SearchLocationManager;
import com.yahoo.mobile.client.share.search.settings.SearchSDKSettings;
import com.yahoo.mobile.client.share.search.util.SafeSearchEnum;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implements ParamsObserver so that, once initializeApp registers it with CustomizationManager,
 * remote parameter changes arrive in onParamsChanged and can force the locker off.
 */
public class Application extends MultiDexApplication implements CustomizationManager.ParamsObserver {
    private static final String TAG = Application.class.getSimpleName();

    /**
     * Preference key that marks first-install handling as done; once it is true,
     * startCustomizationService no longer schedules the delayed second connection.
     */
    private final String installedKey = "Installed";

    /**
     * Shared by the whole app; onCreate replaces it with the null tracer before super.onCreate, so
     * the span that initializeApp starts always has a tracer to use.
     */
    public static Tracer debugTracer;

    /**
     * Built at field initialization because initializeApp hands its pluginTask and settingsTask to
     * the plugin controllers and its listeners to dispatchTask, all before any task can be met.
     */
    private final StartupTasks startupTasks = new StartupTasks();

    /**
     * Last secure-lock state computed by isDeviceSecured. initializeApp sets it and leaves it
     * false on SecurityException. restartServiceIfNeeded compares the new result against it.
     */
    public static boolean lockPatternEnabled = false;

    /**
     * Assigned part-way through initializeApp, not at the start of onCreate, so getInstance throws
     * NullPointerException through checkNotNull if called earlier, for example from
     * attachBaseContext.
     */
    private static Application sInstance;

    /**
     * Client for the locker manager service, built with this application at field initialization;
     * startLockerService binds it and setKeyguardReenable and restartLocker drive it.
     */
    private final ManagerServiceClient lockerManager = new ManagerServiceClient(this);

    /**
     * Android names the default process after the package, so a process declared with a suffix
     * such as ":remote" compares unequal and counts as secondary.
     */
    private final SingleUseSupplier<Boolean> isMainProcess = SingleUseSupplier.of(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
            return getCurrentProcessName().equals(getPackageName());
        }
    });

    /**
     * Replaced wholesale by initSettings: initializeApp builds it with the app-start debounced
     * queue and initializeConfig rebuilds it with the always-allow queue.
     */
    private CacheManager appSettings;

    /**
     * Null until initializeApp assigns it, so getActivationMode, setLockerEnabled, onParamsChanged
     * and handleVersionChange all require initializeApp to have run.
     */
    private SharedPreferences preferences;

    /**
     * Filled lazily on the first getAppInfo call.
     */
    private AppInfo appInfo;

    /**
     * Created in initializeApp; getService and all the deprecated getters delegate to it, so none
     * of them may run before that point.
     */
    private ServiceManager appServices;

    /**
     * Assigned near the end of initializeApp; getCustomTabsLauncher dereferences it without a null
     * check.
     */
    private CustomTabsConnection customTabsManager;

    // saves first run date if needed
    private TimestampResource firstOpenDateStore;

    /**
     * Created before sInstance is assigned and exposed through getSecurityManager.
     */
    private LockSecurityManager securityManager;

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; a local
     * listener could be collected and stop receiving gallery changes.
     */
    private PreferenceChangeListener preferenceListener;

    /**
     * Only logs the failure with the thread's throwable; it neither rethrows nor restarts
     * anything.
     */
    public static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Logger.log(TAG, "executor uncaught exception", e);
        }
    };

    /**
     * Looks up the hidden LockPatternUtils.isLockPasswordEnabled method by reflection and returns
     * null when the class or method is missing; isDeviceSecured skips all reflective checks on
     * null.
     */
    private static Supplier<Method> lockPasswordMethodRef = SingleUseSupplier.of(new Supplier<Method>() {
        public Method loadLockPasswordMethod() {
            Logger.d(TAG, "isLockPasswordEnabledMethod.get() called");
            Method m = null;
            try {
                Class<?> cls = Class.forName("com.android.internal.widget.LockPatternUtils");
                m = cls.getMethod("isLockPasswordEnabled");
            } catch (Exception e) {
                Logger.w(TAG, "Got Error in isLockPattern. Error: " + e.getMessage(), e);
            }
            return m;
        }

        @Override
        public Method get() {
            return loadLockPasswordMethod();
        }
    });

    /**
     * Takes the first public constructor of LockPatternUtils. isDeviceSecured calls it with one
     * Context argument, so if that constructor has another signature, newInstance throws and the
     * reflective checks are skipped by its catch.
     */
    private static Supplier<Constructor<?>> defaultConstructorRef = SingleUseSupplier.of(new Supplier<Constructor<?>>() {
        public Constructor<?> loadDefaultConstructor() {
            Logger.d(TAG, "defaultConstructor called");
            Constructor<?> c = null;
            try {
                Class<?> cls = Class.forName("com.android.internal.widget.LockPatternUtils");
                c = cls.getConstructors()[0];
            } catch (Exception e) {
                Logger.w(TAG, "Got Error in isLockPattern. Error: " + e.getMessage(), e);
            }
            return c;
        }

        @Override
        public Constructor<?> get() {
            return loadDefaultConstructor();
        }
    });

    /**
     * Chooses the preload converter or the identity converter from the preload setting at the
     * moment get runs. It reads getSettings, so it must not be used before initializeApp builds
     * the settings.
     */
    private Supplier<FontNameConverter> fontManager = SingleUseSupplier.of(new Supplier<FontNameConverter>() {
        @Override
        public FontNameConverter get() {
            return getSettings().settingsCache.isPreloadEnabled() ? new PreloadFontNameConverter() : new IdentityFontNameConverter();
        }
    });

    /**
     * Stays -1 until setScreenDensity is called, so readers can tell "not measured yet" from a
     * real density.
     */
    private int screenDensity = -1;
    private boolean pendingFlag;
    /**
     * volatile so a write through the setter on one thread becomes visible to reads on other
     * threads.
     */
    private volatile boolean configSyncRequested;
    private volatile boolean systemEventsAlarmActive;

    /**
     * Returns an empty string, never null, unless the phone type is GSM and the SIM state is
     * READY. A CDMA phone or a SIM still locked by PIN therefore always yields "".
     */
    public static String getCarrierName(Context context) {
        final TelephonyManager tieManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = "";
        if (tieManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
                && tieManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // try the SIM operator name first, then fall back to the network operator name
            carrierName = tieManager.getSimOperatorName();
            if (Strings.isNullOrEmpty(carrierName)) {
                carrierName = tieManager.getNetworkOperatorName();
                if (Strings.isNullOrEmpty(carrierName)) {
                    carrierName = "";
                }
            }
        }
        return carrierName;
    }

    /**
     * Writes the carrier name under the carrier_name preference key, or "" when the carrier-name
     * setting is off, so a previously saved name is cleared instead of kept. Requires getInstance
     * to be set.
     */
    public static void saveCarrierName() {
        final Application application = getInstance();
        String carrierName = application.getSettings().settingsCache.carrierNameEnabled.get() ? getCarrierName(application) : "";
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(application.getString(R.string.carrier_name), carrierName).apply();
    }

    /**
     * Finishes the visible locker activity before switching to DISABLED, and passes applyToPlugins
     * true so updateLockerState also notifies the customization service twice, with and without a
     * server sync.
     */
    public void disableApp(@NonNull From from) {
        Logger.i(TAG, MessageFormat.format("disableApp: source={0}", from));
        LockerActivity.finishCurrentActivity();
        setLockerEnabled(ActivationMode.DISABLED, from, true);
    }

    /**
     * When LocaleState reports that the language was not changed at start before, the state
     * becomes DEVICE; otherwise it stays START. Either state is stored together with the device
     * language read from the context.
     */
    private void applyLocaleState(Context context, SharedPreferences sharedPreferences) {
        String startLocale = AppUtils.getLocale(context.getResources().getConfiguration()).getLanguage();
        Logger.i(TAG, "> Device Current Language: " + startLocale);

        LocaleState localeState = LocaleState.START;
        boolean localeChangedAtStart = LocaleState.didStartDeviceChangedBefore(context, sharedPreferences);
        Logger.i(TAG, "> Language set in App before: " + localeChangedAtStart);
        if (!localeChangedAtStart) {
            localeState = LocaleState.DEVICE;
        }
        LocaleState.setLanguage(localeState, context, sharedPreferences, startLocale);
    }

    /**
     * Runs before onCreate, so preferences come from the raw base context. super must receive the
     * localized context so that every resource lookup in the app uses the chosen language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Logger.d(TAG, "attachBaseContext() - Starts..");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base);

        applyLocaleState(base, preferences);

        LocaleState currentLocaleState = LocaleState.getCurrentLocaleState(base, preferences);
        String configLanguageStr = currentLocaleState.getCurrentLangugae(base, preferences);
        Logger.i(TAG, "> Language to SET in the app: " + configLanguageStr);
        Context localizedContext = LocaleManager.createLocalizedContext(base, configLanguageStr);

        super.attachBaseContext(localizedContext);
    }

    /**
     * When the START state cannot handle the change, the incoming config is forced back to the
     * system locale whenever their display names differ, e.g. system "English" and new config
     * "French" makes the config English, before super sees it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!LocaleState.START.canHandle(this, sharedPrefs)) {
            String desiredLanguage = AppUtils.getLocale(Resources.getSystem().getConfiguration()).getDisplayName();
            if (!desiredLanguage.equalsIgnoreCase(AppUtils.getLocale(newConfig).getDisplayName())) {
                AppUtils.setLocale(newConfig, LocaleManager.createLocale2(this, desiredLanguage));
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * WorkManager is initialized explicitly before initializeApp, which reaches
     * DisableStartManager through setLockerEnabled on first launch.
     */
    @Override
    public void onCreate() {
        // Must precede super.onCreate and initializeApp, because initializeApp starts its span on
        // this tracer.
        debugTracer = Tracer.getNullTracer();
        super.onCreate();
        // WorkManager (DisableStartManager) is started here rather than by its manifest initializer.
        WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
        initializeApp();
    }

    /**
     * Public so the sequence can be re-run. Order matters: sInstance before anything calling
     * getInstance; settings before preference checks; preferences before activation mode;
     * activation mode before version handling and setLockerEnabled. Work guarded by
     * isStartMainProcess runs in the main process only.
     */
    public void initializeApp() {
        Span span = debugTracer.startSpan(TAG, "onCreate");
        // Diagnostics are dumped only when the is_logging_enabled resource is true.
        if (getResources() != null && getResources().getBoolean(R.bool.is_logging_enabled)) {
            DiagnosticsLogger.logDiagnostics(this);
        }

        final boolean isStartMainProcess = isMainProcess();
        Logger.d(TAG, "onCreate() - isStartMainProcess = " + isStartMainProcess);
        securityManager = new LockSecurityManager(this);

        getPackageManager().getUserBadgedLabel("lebel", android.os.Process.myUserHandle());

        // Set here, ahead of initSettings and isDeviceSecured, because isDeviceSecured fetches the
        // keyguard service through getInstance.
        sInstance = this;
        initSettings(this, DebouncedQueues.appStart);

        // load default preferences before initialising 'preferences' var
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Store for the first-open timestamp, keyed by the first_application_open_date_key string;
        // checkFirstOpenDate fills it.
        firstOpenDateStore = new TimestampResource(preferences, getString(R.string.first_application_open_date_key));

        appServices = new ServiceManager(this);

        // The main-process flag is passed on so service startup can depend on the process.
        appServices.performApplicationOnCreate(isStartMainProcess);

        warmUpBitmapCache();

        UserActionStore.init(this);
        // Tells the screen receiver whether the launcher loading screen is in use, read from
        // settings once per start.
        ScreenBroadCastReciever.setLoadingScreenUsed(getSettings().settingsCache.launcherShowLoadingScreen.get());

        if (isStartMainProcess) {
            // The Launcher component is only ever enabled here, never disabled, and only when
            // LauncherUtils approves.
            if (LauncherUtils.shouldEnableLauncher(this)) {
                enableComponent(new ComponentName(this, Launcher.class));
            }
            WebViewManager.getInstance();

        }

        try {
            // With reportPuk true the PUK check is also included; on SecurityException the field
            // keeps its previous value.
            lockPatternEnabled = isDeviceSecured(this, false);
        } catch (SecurityException e) {
            Logger.w(TAG, "isLockPattern() - Enter-  Security exception! " + e);
        }

        // Must run before getActivationMode below, because on first launch it persists the default
        // mode that the rest of this method reads.
        final boolean isFirstLaunchSinceInstall = initializeActivationMode();

        if (isStartMainProcess) {
            // getInstance(this) creates the default controller; pluginTask is attached as bitmap
            // listener before buildPlugins, so the gate condition can be signalled by the build.
            PluginsController.getInstance(this);
            PluginsController.getDefaultInstance().addBitmapListener(startupTasks.pluginTask);
            PluginsController.getDefaultInstance().buildPlugins();
            PluginsController.getDefaultInstance().registerConnectListener();
        }
        // Runs in every process; it marks settingsTask unsatisfied before binding, so gated
        // startup tasks wait for the external plugin state.
        startExternalPlugins();

        PluginPreferences pluginPreferences = CustomizationManager.getInstance(this);
        preferenceListener = new PreferenceChangeListener();
        // Any change in the gallery preferences makes the gallery plugin reload its settings.
        PersonalGalleryPlugin.getPersonalGallerySharedPreferences(this).
                registerOnSharedPreferenceChangeListener(preferenceListener);

        // Computed only once per install; a stored value, even "no_initiator", stops the package
        // scan from running again.
        ensureInstallInitiator(preferences);

        final ActivationMode activationMode = getActivationMode();

        pluginPreferences.addChangeListener(this);

        // Silent upgrade is forced off when settings block it or the allow_silent_upgrade resource
        // is false; nothing here turns it back on.
        if (getSettings().settingsCache.isSilentUpgradeBlocked() || !getResources().getBoolean(R.bool.allow_silent_upgrade)) {
            getSettings().settingsCache.silentUpgradeAllowed.set(false);
        }
        // Runs after the silent-upgrade flag is settled because the upgrade report reads it.
        handleVersionChange();

        final boolean lockerEnabled = getSettings().settingsCache.lockerActivity3Enabled.get();
        // Syncs the LockerActivity2 and LockerActivity3 manifest components with the stored
        // lockerActivity3Enabled setting on every start.
        setLockerComponentsEnabled(lockerEnabled);

        GA.getInstance(this.getApplicationContext()); // init GA early

        if (isStartMainProcess) {
            initializeYahooSearch();
        }

        // Only on first launch: PASSIVE mode is recorded as coming from SUSPENDED_MODE, any other
        // mode from AUTO, and plugins are not notified.
        if (isFirstLaunchSinceInstall) {
            Logger.d(TAG, "Application.onCreate() - calling setLockerEnabled due to isFirstLaunchSinceInstall");
            setLockerEnabled(activationMode,
                    activationMode.equals(ActivationMode.PASSIVE) ? From.SUSPENDED_MODE : From.AUTO,
                    false);
        }

        // The first-open date is not recorded while the app is passive.
        if (!ActivationMode.PASSIVE.equals(activationMode)) {
            checkFirstOpenDate();
        }

        if (isStartMainProcess) {
            startLockerService();
        }

        saveCarrierName();
        customTabsManager = new CustomTabsConnection(this);

        if (isStartMainProcess) {

            InterstitialsManager.getInstance(this);

            // Preload service modules
            appServices.warmupServices();

            // All six receivers share one filter on this action, so one broadcast reaches them
            // all. Being registered at runtime, they receive it only while this process is alive.
            final String action = "action_config_changed";
            final IntentFilter intentFilter = new IntentFilter(action);
            registerReceiver(new IconFetcherReceiver(), intentFilter);
            registerReceiver(new MarketConfigReceiver(), intentFilter);
            registerReceiver(new RecommendationVersionReceiver(), intentFilter);
            registerReceiver(new CustomizationDelayReceiver(), intentFilter);
            registerReceiver(new ShowHideVThemeReceiver(), intentFilter);
            registerReceiver(new AdConfigReceiver(), intentFilter);

            // From Android 8 on, package broadcasts no longer reach the manifest's receivers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The "package" data scheme is required because package broadcasts carry package
                // URIs; a filter without it would match none of them.
                final IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addDataScheme("package");
                registerReceiver(new ThemePluginInstalledBroadcastReceiver(), packageFilter);
                registerReceiver(new AppAddedBroadcastReceiver(), packageFilter);
                registerReceiver(new AppRemoveBroadcastReceiver(), packageFilter);
            }
        }

        // Rewrites the process-wide http.agent property, so later HTTP clients reading it get the
        // cleaned value.
        cleanUpUserAgent();

        span.done();

        // Notifications are switched on at every start, whatever the locker state.
        NotificationsService.setNotificationsEnabled(this, true);
    }

    /**
     * Voice search is enabled only if RECORD_AUDIO is granted at this moment; an
     * IllegalStateException from SDK setup is logged and startup continues without search.
     */
    private void initializeYahooSearch() {

        try {
            final SearchLocationManager searchLocationManager = new SearchLocationManager(this);

            final SearchSDKSettings.Builder builder = new SearchSDKSettings.Builder(getString(R.string.yahoo_app_key))
                    .setSearchLocationManager(searchLocationManager)
                    .setVoiceSearchEnabled(PermissionChecker.getInstance().isGranted(
                            Manifest.permission.RECORD_AUDIO))
                    .setConsumptionModeEnabled(false)
                    .setSafeSearch(SafeSearchEnum.STRICT)
                    .setDeveloperMode(false);

            SearchSDKSettings.initializeSearchSDKSettings(builder);
        } catch (IllegalStateException e) {
            Logger.log(TAG, "initializeSearchSDK", e);
        }
    }

    /**
     * Before Android P, scans running processes for this pid and returns "ct_unknown" if the list
     * is null or has no match; from P on it uses the platform's static getProcessName.
     */
    public String getCurrentProcessName() {
        String processName;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            int pid = android.os.Process.myPid();

            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> processesInfo = manager.getRunningAppProcesses();
            for (int i = 0; processesInfo != null && i < processesInfo.size(); i++) {
                ActivityManager.RunningAppProcessInfo processInfo = manager.getRunningAppProcesses().get(i);
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                    return processName;
                }
            }

            // the process's name could not be obtained so we can't use it.
            processName = "ct_unknown";
        } else {
            processName = Application.getProcessName();
        }

        return processName;
    }

    private String getAppPackageName() {
        // Uses the package of the runtime class, so the component names built from it resolve
        // inside this class's package.
        return getClass().getPackage().getName();
    }

    private void setLockerComponentsEnabled(final boolean lockerEnabled) {
        final ComponentName activity2 = new ComponentName(
                this,
                String.format(
                        "%s.%s",
                        getAppPackageName(),
                        "LockerActivity2"));

        final ComponentName activity3 = new ComponentName(
                this,
                String.format(
                        "%s.%s",
                        getAppPackageName(),
                        "LockerActivity3"));

        // LockerActivity2 is disabled in both branches; only LockerActivity3 follows the flag.
        if (!lockerEnabled) {
            disableComponent(activity2);
            disableComponent(activity3);
        } else {
            disableComponent(activity2);
            enableComponent(activity3);
        }
    }

    private void disableComponent(final ComponentName activity) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        getPackageManager().setComponentEnabledSetting(activity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private void enableComponent(final ComponentName activity) {
        // Same as disableComponent but enabling; DONT_KILL_APP avoids a process restart.
        getPackageManager().setComponentEnabledSetting(activity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void initializeConfig() {
        // Rebuilds settings with the always-allow queue instead of the app-start one; it passes
        // sInstance, so initializeApp must have run.
        initSettings(sInstance, DebouncedQueues.alwaysAllow);
    }

    private void initSettings(Context context, ResourceRegistry registry) {
        appSettings = new CacheManager(context, registry);
    }

    private void startLockerService() {
        // The manager service is bound on every main-process start, but the locker state is pushed
        // only when the mode enables the locker, with no plugin update and an empty reset reason.
        lockerManager.bindManagerService();
        if (isLockerEnabled()) {
            Logger.d(TAG, "initiliazeManagerService");
            updateLockerState(true, false, false, "");
        }
    }

    /** Warms up the bitmap resolver off the UI thread. */
    private void warmUpBitmapCache() {
        // The Picasso instance is requested only when resources are available, moving its creation
        // off the startup thread.
        ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                if (getResources() != null) {
                    BitmapResolver.getInstance().getPicasso();
                }
            }
        });
    }

    /**
     * Detects an upgrade, migrates settings, reports it and queues exactly one startup sync task;
     * all preference writes go through one editor applied at the end.
     */
    private void handleVersionChange() {
        String last_app_version;
        int last_build_version;
        boolean appUpgraded = false;
        boolean appLoadDispatched = false;

        // Empty string and -1 are the defaults on a fresh install; an empty stored name later
        // separates a new install from an upgrade.
        last_app_version = preferences.getString("last_app_version_key", "");
        last_build_version = preferences.getInt("last_app_version_code_key", -1);

        SharedPreferences.Editor edit = preferences.edit();
        final AppInfo appInfo = getAppInfo();
        String currAppVersionStr = appInfo.getVersionName();
        final int currAppVersion = appInfo.getVersionCode();

        // Only the version name is compared, ignoring case: "2.0" to "2.0" with the version code
        // going from 40 to 41 is not treated as an upgrade.
        if (!currAppVersionStr.equalsIgnoreCase(last_app_version)) {
            appUpgraded = true;
        }

        if (appUpgraded) {
            SettingsStrategy.migrate(last_app_version, currAppVersionStr, this);

            GA.getInstance(this).reportAppInstalled(getActivationMode());

            edit.putString("last_app_version_key", currAppVersionStr);
            edit.putInt("last_app_version_code_key", currAppVersion);

            // A non-empty previous name means a real upgrade rather than a first install, so
            // consent, upgrade check and upgrade report run only then.
            if (!TextUtils.isEmpty(last_app_version)) {
                final UserConsentManager userConsentManager = new UserConsentManager(this);
                userConsentManager.markUserUpgraded();
                new UpgradeConsumer(this).scheduleUpgradeCheck();
                // application have been upgraded
                GA.getInstance(this).upgradeReporter.reportUpgradeResult(
                        last_app_version,
                        currAppVersionStr,
                        getPackageManager().getInstallerPackageName(getPackageName()),
                        getSettings().settingsCache.silentUpgradeAllowed.get()
                );

                // appLoadTask is queued only on a real upgrade outside passive mode; the flag
                // stops periodicTask from also being queued below.
                if (!getActivationMode().equals(ActivationMode.PASSIVE)) {
                    dispatchTask(startupTasks.appLoadTask);
                    appLoadDispatched = true;
                }
            }

            IdentityManager.getInstance().onUpgrade2();
            // With preload enabled, font keys are written first so preloadFontsIfNeeded finds its
            // locale key, then resources are saved ten seconds later on a background executor.
            if (getSettings().settingsCache.isPreloadEnabled()) {
                correctFontsKeysAtStorageIfNeeded2();
                PreloadResourcesPathHandler.updatePreloadThemeLocationAtInnerStorage(getInstance(), getSettings());
                preloadFontsIfNeeded();
                savePreloadedValuesDelayed(10);
            }
        }

        // Every non-passive start queues exactly one of appLoadTask or periodicTask.
        if (!appLoadDispatched && !getActivationMode().equals(ActivationMode.PASSIVE)) {
            dispatchTask(startupTasks.periodicTask);
        }

        // Upgrades from build 164 or earlier rescale the stored clock size: 24 becomes 24 / 2.4 =
        // 10, and 25 becomes 10 because the compound division truncates back to int. A value of 1
        // or less, or the -1 default, is left alone.
        if (appUpgraded && last_build_version <= 164) {
            String clockFontSizeKey = getString(R.string.setting_screen_widget_clock_size_key);
            int clockFontSize = preferences.getInt(clockFontSizeKey, -1);
            if (clockFontSize > 1){
                clockFontSize /=  2.4f;
                edit.putInt(clockFontSizeKey, clockFontSize);
            }
        }
        // One apply commits the version keys and the rescaled clock size together.
        edit.apply();
    }

    private void dispatchTask(@NonNull ConditionGate.ConditionListener task) {
        // The task is only added as a listener on the gate; it runs when the gate calls its onMet.
        startupTasks.addListener(task);
    }

    /**
     * Records as install initiator the earliest-installed package that looks like one of this
     * app's themes or plugins, or that ThemeManager accepts as a theme.
     */
    private void ensureInstallInitiator(SharedPreferences preferences) {
        final String key = getString(R.string.customization_install_initiator_key);
        String initiator = preferences.getString(key, null);
        if (initiator == null) {
            String initiatorTemp = null;
            long time = System.currentTimeMillis();

            // Example: a theme installed at t=100 and a plugin at t=50 leave the plugin as
            // initiator; a package whose firstInstallTime is not earlier than the current time is
            // never picked.
            for (PackageInfo packageInfo : getPackageManager().getInstalledPackages(0)) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                if ((appInfo != null) &&
                        ((appInfo.packageName.contains("com.evririo.lockscreen.theme"))
                        || (appInfo.packageName.contains("com.evririo.lockscreen.plugin"))
                        || (ThemeManager.isThemePackage(appInfo.packageName)))) {
                    if (time > packageInfo.firstInstallTime) {
                        time = packageInfo.firstInstallTime;
                        initiatorTemp = appInfo.packageName;
                    }
                }
            }
            if (initiatorTemp == null) {
                initiatorTemp = "no_initiator";
            }
            initiator = initiatorTemp;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, initiator);
            editor.apply();
        }
    }

    /**
     * Called when the remote parameters change.
     *
     * @param intentParams new params
     * @param currentParams previous params
     */
    @Override
    public void onParamsChanged(Map<String, String> intentParams, Map<String, String> currentParams) {
        // Boolean.parseBoolean returns false for null or any text other than "true", so a missing
        // parameter counts as not force-disabled.
        final String paramForceDisable = "force_disable";
        final String paramForceDisableMsg = "force_disable_message";

        boolean previousForceDisableAppState = Boolean.parseBoolean(currentParams.get(paramForceDisable));
        boolean forceDisableAppState = Boolean.parseBoolean(intentParams.get(paramForceDisable));
        // Writes only when the flag actually changes; the dialog message is stored only if the new
        // params carry one, otherwise the old message stays.
        if (forceDisableAppState != previousForceDisableAppState) {
            SharedPreferences.Editor editor = preferences.edit().putBoolean(paramForceDisable, forceDisableAppState);
            String forceDisableAppDialogMsg = intentParams.get(paramForceDisableMsg);
            if (forceDisableAppDialogMsg != null) {
                editor.putString(paramForceDisableMsg, forceDisableAppDialogMsg);
            }
            editor.apply();
        }
        // force disable takes priority
        if (!forceDisableAppState && getInstance().isLockerEnabled()) {
            // Pushes locker state with a null reset reason and no plugin update whenever the mode
            // enables the locker.
            updateLockerState(true, false, false, null);
        }
    }

    /**
     * Returns the Application singleton.
     */
    public static Application getInstance() {
        // Throws NullPointerException until initializeApp has assigned sInstance.
        return checkNotNull(sInstance);
    }

    /**
     * Cache clearing and gc run on the serial executor, so they never block the caller; super is
     * called at once without waiting for them.
     */
    @Override
    public void onTrimMemory(final int level) {
        Logger.d(TAG, "onTrimMemory: level=" + level);
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.execute( new Runnable() {
            @Override
            public void run() {
                if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                    BitmapResolver.getInstance().clearMemoryCache();
                }
                Runtime.getRuntime().gc();
            }
        });
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        // TRIM_MEMORY_COMPLETE is above TRIM_MEMORY_MODERATE, so low memory always clears the
        // bitmap memory cache.
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        super.onLowMemory();
    }

    /**
     * Built once from fixed arguments on the first call and returned from the field afterwards.
     */
    @NonNull
    public AppInfo getAppInfo() {
        Span span = Span.getNullSpan();
        if (appInfo == null) {
            appInfo = AppInfo.create(this,
                    16, "1.0.5.9", "2019-10-30 14:59");
        }
        span.done();
        return appInfo;
    }

    /**
     * force_disable overrides the mode. Components are enabled before the state update and
     * disabled only after it. The mode is persisted even when the locker stays off.
     */
    public void setLockerEnabled(ActivationMode mode, From source, boolean applyToPlugins) {
        Span span = Span.getNullSpan();
        final boolean lockerEnabled = mode.isLockerEnabled();
        Logger.log(TAG, "setLockerEnabled: lockerEnabled=%b source=%s", lockerEnabled, source);
        // The default is the opposite of the requested state, so a missing preference always
        // counts as a change and triggers the component and segmentation work.
        final boolean lockerEnabledOld = preferences.getBoolean(getString(R.string.setting_enable_lockscreen_pref_key), !lockerEnabled);
        // Example: ACTIVE mode with force_disable true yields false; if the stored flag was true,
        // the change disables components at the end.
        final boolean lockerEnabledNew = lockerEnabled & !preferences.getBoolean("force_disable", false);
        final boolean enabledStateChanged = lockerEnabledOld != lockerEnabledNew;
        // On enabling, a scheduled re-enable is cancelled and the mode's components are turned on
        // before the new flag is written and the state pushed.
        if (enabledStateChanged && lockerEnabledNew) {
            DisableStartManager.cancelScheduledReenable(getInstance(), source);
            setComponentsEnabled(true, mode.getComponentsNames(this));
        }
        preferences
                .edit()
                .putBoolean(getString(R.string.setting_enable_lockscreen_pref_key), lockerEnabledNew)
                .apply();
        updateLockerState(lockerEnabledNew, applyToPlugins, true, "changed_status");

        // When the locker ends up off, the launcher and download receiver are disabled and a
        // camera held by quick settings is released.
        if (!lockerEnabledNew) {
            HomeButtonWizardManager.disableLauncherComponent(this);
            DownloadManagerBroadcastReceiver.disable(this);
            // turn off camera, if it was on
            ILockScreenPlugin quickSettingsPlugin = PluginsController.getDefaultInstance().getQuickSettingsPlugin();
            if (quickSettingsPlugin instanceof QuickSettingsPlugin) {
                ((QuickSettingsPlugin)quickSettingsPlugin).releaseCamera();
            }
        }

        persistActivationMode(mode);
        if (enabledStateChanged) {
            // The push provider refreshes segmentation only when the enabled state really flipped.
            getService(PushProvider.class).onSegmentationParametersChanged(null);
        }
        if (GA.getInstance(this).isPassiveMode(mode)) {
            GA.setInstance(this);
        }
        GA.getInstance(this).reportAppSettingChange(mode, source);
        // Disabling the mode's components happens last, after the state update and the analytics
        // report.
        if (enabledStateChanged && !lockerEnabledNew) {
            setComponentsEnabled(false, mode.getComponentsNames(this));
        }
        span.done();
    }

    public boolean isLockerEnabled() {
        // Derived from the stored mode, not from the enable-lockscreen preference, so
        // force_disable does not change this result.
        return getActivationMode().isLockerEnabled();
    }

    // Updating the Manager status
    public void updateLockerState(boolean locked, final boolean applyToPlugins, boolean isPreference,
                                  final String resetReason) {
        // Registers or unregisters the manager's system events first; unlocking also destroys the
        // locker activity before any plugin work.
        setKeyguardReenable(locked);

        if(!locked) {
            LockerActivity.destroyActivity();
        }

        if (applyToPlugins) {
            // With applyToPlugins, the customization service always gets a sync request; unlocking
            // adds a second request without server sync and with a null reason.
            startCustomizationService(true, isPreference, resetReason);
            if (!locked) {
                startCustomizationService(false, isPreference, null);
            }
        }

        if (locked) {
            // Connectivity listening starts only when locked; nothing here stops it when
            // unlocking.
            ConnectivityStateReceiver.getInstance().startListening();
        }
    }

    public void setKeyguardReenable(boolean locked) {
        lockerManager.registerSystemEvents(locked);
    }

    private void setComponentsEnabled(boolean enabled, List<ComponentName> componentNames) {
        Span span = Span.getNullSpan();
        PackageManager packageManager = getPackageManager();
        final int mode = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        for (ComponentName activityName : componentNames) {
            packageManager.setComponentEnabledSetting(activityName, mode, 1);
        }
        span.done();
    }

    /**
     * The work is enqueued right away. On the first sync before the installed flag is set, the
     * flag is written and the same intent is enqueued again ten seconds later as a
     * "second_connection" with reset_connection true.
     */
    private void startCustomizationService(boolean syncWithServer, boolean resetConnection, String resetReason) {
        final Intent intent = CustomizationService.createIntent(syncWithServer, resetConnection, resetReason, this);
        CustomizationService.enqueueWork(intent);

        final boolean firstInstallHandled = preferences.getBoolean(installedKey, false);
        if (!firstInstallHandled && syncWithServer) {
            trackInstallation(preferences);
            ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
                @Override
                public void run() {
                    intent.putExtra("reset_connection", true);
                    intent.putExtra("connection_trigger", "second_connection");
                    CustomizationService.enqueueWork(intent);
                }
            }, TimeUnit.SECONDS.toMillis(10));
        }
    }

    private void trackInstallation(SharedPreferences preferences) {
        // Writes the installed flag only if it is not already true, so repeated calls make no
        // extra writes.
        boolean installed = preferences.getBoolean(installedKey, false);
        Logger.d(TAG, "TrackLockerInstallation called!");
        if (!installed) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(installedKey, true);
            editor.apply();
        }
    }

    // Getters
    // -----------------------------------------------------------------

    @NonNull
    public CacheManager getSettings() {
        // Throws NullPointerException until initSettings has run in initializeApp.
        return checkNotNull(appSettings);
    }

    @Deprecated
    public PartnerStore getAppServices() {
        return getService(PartnerStore.class);
    }

    /**
     * Lookups go through the service manager, which throws IllegalArgumentException for an unknown
     * key as the signature declares.
     */
    @NonNull
    public <T extends AppService> T getService(Class<T> key) throws IllegalArgumentException {
        return appServices.getService(key);
    }

    @Deprecated
    @NonNull
    public GsonStore getPersistencyManager() {
        return getService(GsonStore.class);
    }

    @Deprecated
    public ModuleManager getModuleManager() {
        return getService(ModuleManager.class);
    }

    @Deprecated
    @NonNull
    public SuspendMonetizationHandler getSuspendMonetization() {
        return getService(SuspendMonetizationHandler.class);
    }

    @Deprecated
    @NonNull
    public ThemeManager getThemeManager() {
        return getService(ThemeManager.class);
    }

    public ActivationMode getActivationMode() {
        final Span span = Span.getNullSpan();
        // A missing key reads as ACTIVE; initializeActivationMode writes the key on first launch.
        final String name = preferences.getString(getString(R.string.activation_mode_key), ActivationMode.ACTIVE.name());
        final ActivationMode activationMode = ActivationMode.from(name);
        span.done();
        return activationMode;
    }

    @NonNull
    public ManagerServiceClient getLockerManager() {
        return lockerManager;
    }
    @NonNull
    public TimestampResource getFirstOpenDateStore() {
        return firstOpenDateStore;
    }

    public FontNameConverter getFontManager() {
        return fontManager.get();
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    // Helper methods
    // -----------------------------------------------------------------

    public void checkFirstOpenDate() {
        // Delegates to the timestamp store; called only outside passive mode during startup.
        firstOpenDateStore.initIfAbsent();
    }

    /**
     * @return true if it's the first launch since app install otherwise false.
     */
    private boolean initializeActivationMode() {
        // The absence of the activation-mode key is what marks the first launch; the default mode
        // is PASSIVE or ACTIVE depending on the passiveByDefault setting.
        final boolean firstLaunchSinceInstall = !preferences.contains(getString(R.string.activation_mode_key));
        if (firstLaunchSinceInstall) {
            persistActivationMode(getSettings().settingsCache.passiveByDefault.get() ? ActivationMode.PASSIVE : ActivationMode.ACTIVE);
        }
        Logger.d(TAG, "initializeActivationMode: firstLaunchSinceInstall=" + firstLaunchSinceInstall);
        return firstLaunchSinceInstall;
    }

    private void persistActivationMode(@NonNull ActivationMode mode) {
        final SharedPreferences.Editor editor = preferences.edit();
        // apply updates the in-memory preferences at once, so a getActivationMode right after
        // already sees the new mode.
        editor.putString(getString(R.string.activation_mode_key), mode.name());
        editor.apply();
    }

    /**
     * Checks whether a secure lock is configured on the device.
     *
     * @return true if the device is secured
     */
    public static boolean isDeviceSecured(Context context, boolean skipPukCheck) {

        // Combines up to four sources with OR, so any one of them returning true makes the result
        // true. A failure in one source leaves the others' result unchanged.
        Span span = Span.getNullSpan();
        ContentResolver cr = context.getContentResolver();

        boolean isDeviceSecure = false;
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent;
            // the catch keeps false and goes on.
            isDeviceSecure = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED) != 0;

        } catch (Throwable ex) {
            Logger.w(TAG, "NO info with LOCK_PATTERN_ENABLED: " + ex);
        }

        // Uses getInstance rather than the passed context, so sInstance must already be set.
        final KeyguardManager myKM = (KeyguardManager) getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        isDeviceSecure |= myKM.isKeyguardSecure();

        try {
            Class<?> lockPatternUtilsCls = Class.forName("com.android.internal.widget.LockPatternUtils");
            Method isLockPasswordEnabledMethod = lockPasswordMethodRef.get();
            Constructor<?> defaultConstructor = defaultConstructorRef.get();
            // Both reflective handles must have resolved; otherwise only the settings and keyguard
            // results count.
            if (isLockPasswordEnabledMethod != null && defaultConstructor != null) {
                Object lockPatternUtilsObj = defaultConstructor.newInstance(context);
                isDeviceSecure |= ((Boolean) isLockPasswordEnabledMethod.invoke(lockPatternUtilsObj)).booleanValue();

                // The PUK check runs only when not skipped; the callers in this class always pass
                // false.
                if (!skipPukCheck) {
                    Method isPukUnlockScreenEnableMethod = lockPatternUtilsCls.getMethod("isPukUnlockScreenEnable");
                    isDeviceSecure |= ((Boolean) isPukUnlockScreenEnableMethod.invoke(lockPatternUtilsObj)).booleanValue();
                }
            }
        } catch (Throwable th) {

        }

        span.done();
        return isDeviceSecure;

    }

    public boolean isAppInBackground() {
        // Stays true unless some foreground process lists this package.
        boolean isInBack = true;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(getPackageName())) {
                            isInBack = false;
                        }
                    }
                }
            }
        }
        return isInBack;
    }

    /**
     * Source of an enable or disable request; setLockerEnabled logs it, passes it to
     * DisableStartManager when enabling and reports it with the mode.
     */
    public enum From implements KeepClass {
        SETTINGS,
        AUTO,
        EXTERNAL,
        SUSPENDED_MODE,
        ACCESSIBILITY_MONITOR,
        CTS_AWARENESS,
        INITIAL_DELAY,
        REMOTE_DISABLE
    }

    public  void restartLocker() {
        // The re-enable flag is set to the native-security value, events are re-registered as
        // locked, and then the flag is flipped to the opposite value, so the registration runs
        // with the first value.
        boolean restart = LockerActivity.isNativeSecurityEnabled();
        lockerManager.setReenableKeyguard(restart);
        setKeyguardReenable(true);
        lockerManager.setReenableKeyguard(!restart);
    }

    public void restartServiceIfNeeded() {
        // Only for an enabled locker: a secured device restarts the locker only when it has just
        // become secured, while an unsecured device restarts it on every call.
        boolean isDeviceSecured = false;
        if (isLockerEnabled()) {
            isDeviceSecured = isDeviceSecured(this, false);
            boolean oldState = lockPatternEnabled;
            lockPatternEnabled = isDeviceSecured;

            if (isDeviceSecured) {
                if (lockPatternEnabled != oldState) {
                    restartLocker();
                    Logger.i(TAG, "restartServiceIfNeeded = restart");
                }
            } else {
                Logger.i(TAG, "restartServiceIfNeeded = restart");
                restartLocker();
            }
        }
    }

    /**
     * Intents no activity can handle are dropped with an error log instead of letting the platform
     * throw.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent.resolveActivity(getPackageManager()) == null) {
            Logger.e(TAG, "No Intent available to handle action");
            return;
        }

        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so it is
        // added and the missing flag is logged as a warning.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            Logger.w(TAG, new AndroidRuntimeException("FLAG_ACTIVITY_NEW_TASK not set"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        KeyguardIntentHandler intentHandler = getService(KeyguardIntentHandler.class);
        // The keyguard handler decides whether the start goes through dismissing the keyguard with
        // a splash; otherwise the platform start is used.
        if (intentHandler.canStartActivityNow(intent, false)) {
            intentHandler.dismissKeyguardWithSplash(this, intent, null);
        } else {
            super.startActivity(intent);
        }
    }

    private void startExternalPlugins() {
        // settingsTask is reset before the listener is added and services are bound, so gated
        // tasks wait for the external plugin state reported after binding.
        startupTasks.settingsTask.setSatisfied(false);
        final ExternalPluginManager pluginManager = getService(ExternalPluginManager.class);
        pluginManager.addStateListener(startupTasks.settingsTask);
        pluginManager.bindPluginServices();
    }

    private void savePreloadBackgrounds() {
        // The drawable cache is off while rendering, so saved images come from fresh resource
        // loads.
        PreloadedDrawables.setCacheDisabled(true);

        String backgroundSaveLocation = PreloadResourcesPathHandler.CACHE.getLocation(getInstance());

        Object resourceAccessLock = new Object();
        try {
            // Borrows the Resources instance's internal access lock by reflection to serialize the
            // configuration switches below. If the field is missing, the fresh Object above is
            // used and no outside code shares that lock.
            Field field = Resources.class.getDeclaredField("mAccessLock");
            field.setAccessible(true);
            resourceAccessLock = field.get(getResources());
            field.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        Configuration localConfig = getResources().getConfiguration();
        Configuration configCopy = new Configuration(localConfig);
        DisplayMetrics displayMetricsCopy = new DisplayMetrics();
        displayMetricsCopy.setTo(getResources().getDisplayMetrics());

        AssetManager am = getAssets();
        // A separate Resources object over the same assets lets the orientation be forced without
        // touching the app's live configuration.
        Resources res = new Resources(am, displayMetricsCopy, configCopy);

        synchronized (resourceAccessLock) {
            // The background is rendered once in portrait and once in landscape and saved under
            // the drawable_background and drawable_background_land names; the copy is then reset
            // to the app's configuration.
            configCopy.orientation = Configuration.ORIENTATION_PORTRAIT;
            res.updateConfiguration(configCopy, displayMetricsCopy);
            Drawable orientationDrawable = PackageTheme2.getDrawableForId(R.drawable.background, res);
            PreloadedDrawables.saveDrawable(orientationDrawable, backgroundSaveLocation, "/" + getResources().getString(R.string.drawable_background));
            configCopy.orientation = Configuration.ORIENTATION_LANDSCAPE;
            res.updateConfiguration(configCopy, displayMetricsCopy);
            orientationDrawable = PackageTheme2.getDrawableForId(R.drawable.background, res);
            PreloadedDrawables.saveDrawable(orientationDrawable, backgroundSaveLocation, "/" + getResources().getString(R.string.drawable_background_land));

            // change back to default.
            res.updateConfiguration(localConfig, displayMetricsCopy);

        }
        // Re-enables the cache; when called from savePreLoadResources2, the cache is already back
        // on before that method's own re-enable line.
        PreloadedDrawables.setCacheDisabled(false);
	}

    private void savePreLoadResources2() {
        Logger.d(TAG, "******************************** savePreLoadResources start");

        PreloadedDrawables.setCacheDisabled(true);

        final String[] fileNames = getResources().getStringArray(R.array.preload_resources_filenames_values);
        final TypedArray images = getResources().obtainTypedArray(R.array.preload_resources_id_values);

        // Images and file names are paired by index and only the shorter length is used: 5 image
        // ids with 4 names saves 4 files.
        int imagesHandled = Math.min(images.length(), fileNames.length);

        String preloadResourcesLocation = PreloadResourcesPathHandler.CACHE.getLocation(getInstance());
        Logger.d(TAG, "savePreLoadResources() - save folder location = " + preloadResourcesLocation);

        for (int i = 0; i < imagesHandled; i++) {
            PreloadedDrawables.saveDrawable(images.getDrawable(i), preloadResourcesLocation, "/" + fileNames[i]);
        }

        // TypedArray must be recycled after use; the saving loop has finished reading it here.
        images.recycle();

	    savePreloadBackgrounds();

        // enable cache again
        PreloadedDrawables.setCacheDisabled(false);
    }

    private void savePreloadedValuesDelayed(int delaySeconds) {
        Logger.d(TAG, "savePreloadedValuesDelayed() - starts..");
        // Runs on the scheduled executor after the delay; the saved flag is written only after
        // saving returns, so an exception while saving leaves it unset.
        ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                savePreLoadResources2();
                preferences.edit().putBoolean(AppUtils.preloadedResourcesSavedKey, true).apply();
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

	/**
	 * Gate holding two conditions, pluginTask and settingsTask, added in the constructor;
	 * appLoadTask and periodicTask are listeners whose onMet starts the customization service with
	 * a server sync.
	 */
	private class StartupTasks extends ConditionGate {
        private SatisfiedCondition pluginTask = new SatisfiedCondition();
        private SatisfiedCondition settingsTask = new SatisfiedCondition();

        private final ConditionListener appLoadTask = new ConditionListener() {
            // Upgrade case: sync with a connection reset and reason "app_load".
            @Override
            public void onMet(@NonNull ConditionGate gate) {
                startCustomizationService(true, true, "app_load");
            }
        };

        private final ConditionListener periodicTask = new ConditionListener() {
            // Regular start case: sync without a connection reset and reason "after_period".
            @Override
            public void onMet(@NonNull ConditionGate gate) {
                startCustomizationService(true, false, "after_period");
            }
        };

        public StartupTasks() {
            addCondition(settingsTask);
            addCondition(pluginTask);
        }
    }

    private final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Any key change reloads the whole gallery plugin from settings; it casts the gallery
         * plugin without checking its type.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            PersonalGalleryPlugin personalGalleryPlugin = (PersonalGalleryPlugin) PluginsController.getDefaultInstance().getGalleryPlugin();
            personalGalleryPlugin.initializeFromSettings();
        }
    }
    public static String getLocaleKey(){
        // Language and country joined by "_", e.g. "en_US", or "en_" when the locale has no
        // country; used as a prefix for font preference keys.
        return getInstance().getResources().getConfiguration().locale.getLanguage() + "_" + getInstance().getResources().getConfiguration().locale.getCountry();
    }

    private void correctFontsKeysAtStorageIfNeeded2() {
        // Updating Typeface
        Typefaces.updateAll(getApplicationContext());

        if (getSettings().settingsCache.isPreloadEnabled()) {
            // Sets the locale-specific preload flag that preloadFontsIfNeeded requires and stores
            // the two Proxima font mappings for this locale.
            final String key = getString(R.string.is_preload_font_key) + "_" + getLocaleKey();
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean(key, true);
            Logger.d(TAG, "correctFontsKeysAtStorageIfNeeded() - create ProximaLight AND ProximaSemiBold");
            edit.putString(getLocaleKey() + "_" + Typefaces.ProximaLight.toString(), getInstance().getResources().getString(R.string.ProximaNovaRegular));
            edit.putString(getLocaleKey() + "_" + Typefaces.ProximaSemiBold.toString(), getInstance().getResources().getString(R.string.ProximaNovaSemibold));
            edit.apply();
        }
	}

    public void preloadFontsIfNeeded() {

        // Returns early unless the locale's preload flag is stored and true; each font below is
        // then applied only if it has a stored value that differs from its default.
        final String key = getString(R.string.is_preload_font_key) + "_" + getLocaleKey();
        // check if store key in memory and it's equals non null value
        if (!(preferences.contains(key) && preferences.getBoolean(key, false))) {
            return;
        }

        Typefaces typeface;

        typeface = Typefaces.WhitneyBold;
        applyFontIfChanged(typeface, R.string.WhitneyBold);

        typeface = Typefaces.WhitneyBook;
        applyFontIfChanged(typeface, R.string.WhitneyBook);

        typeface = Typefaces.WhitneyBookItalic;
        applyFontIfChanged(typeface, R.string.WhitneyBookIt);

        typeface = Typefaces.WhitneyLight;
        applyFontIfChanged(typeface, R.string.WhitneyLight);

        typeface = Typefaces.WhitneyLightItalic;
        applyFontIfChanged(typeface, R.string.WhitneyLightIt);

        typeface = Typefaces.WhitneyMedium;
        applyFontIfChanged(typeface, R.string.WhitneyMedium);

        typeface = Typefaces.WhitneySemibold;
        applyFontIfChanged(typeface, R.string.WhitneySemibold);

        typeface = Typefaces.ProximaRegular;
        applyFontIfChanged(typeface, R.string.proxima_regular);
    }

    private void applyFontIfChanged(Typefaces typeface, int defaultFontId) {
        // Keys are "<locale>_<typeface>"; a font with no stored value is skipped entirely.
        final String localeKey = getLocaleKey() + "_" + typeface.toString();
        if (!preferences.contains(localeKey)) {
            return;
        }

        final String value = preferences.getString(localeKey, "");
        // The comparison ignores case, so a stored value equal to the default resource string does
        // not create a new instance.
        if (!value.equalsIgnoreCase(getInstance().getResources().getString(defaultFontId))) {
            typeface.newInstance(getInstance(), value);
        }
    }

    public boolean isMainProcess() {
        // Result of the process-name comparison set up in the isMainProcess field.
        return isMainProcess.get();
    }

    /**
     * Checks whether the device year class is newer than 2013.
     *
     * @return true if the device is fast enough, false otherwise
     */
    public boolean isDeviceFast() {
        final int yearClass = getDeviceYearClass();
        // The threshold is strict: year class 2013 counts as slow and 2014 as fast.
        final boolean isDeviceFast = yearClass > 2013;
        Logger.log(TAG, "isDeviceFast: yearClass=%s isDeviceFast=%s", yearClass, isDeviceFast);
        return isDeviceFast;
    }

    public int getDeviceYearClass() {
        // Year class comes from the YearClass library for this context.
        return YearClass.get(this);
    }

    private void cleanUpUserAgent() {
        final String agent = System.getProperty("http.agent");
        // Any character outside letters, digits, space and ";()_/." becomes a space, e.g. "a-b:c"
        // turns into "a b c".
        final String fixAgent = agent.replaceAll("[^a-zA-Z0-9 ;()_/.]", " ");
        Logger.i(TAG, "cleanUpUserAgent: agent =  " + agent + "  fixAgent = " + fixAgent);
        System.setProperty("http.agent", fixAgent);
    }

    public @NonNull
    CustomTabsConnection.CustomTabsSessionLauncher getCustomTabsLauncher(@NonNull Activity activity, @NonNull CustomTabsCallback callback) {
        // Connect and warm-up are requested on every call, and both results are only logged.
        boolean connect = customTabsManager.connect();
        boolean warmup = customTabsManager.warmUp();
        Logger.log(TAG, "getCustomTabsLauncher: connect=%s warmup=%s", connect, warmup);
        CustomTabsConnection.CustomTabsSessionLauncher sessionLauncher;
        // Activities that provide a listener keep their session launcher, so later calls reuse it
        // instead of creating a new session; other activities get a new session each time.
        if (activity instanceof ListenerProvider) {
            final ListenerProvider listenerProvider = (ListenerProvider) activity;
            sessionLauncher = listenerProvider.getListener();
            if (sessionLauncher == null) {
                sessionLauncher = customTabsManager.createSession(activity, callback);
                listenerProvider.setListener(sessionLauncher);
            }
        } else {
            sessionLauncher = customTabsManager.createSession(activity, callback);
        }
        return sessionLauncher;
    }

    public int getScreenDensity() {
        return screenDensity;
    }

    public void setScreenDensity(int screenDensity) {
        this.screenDensity = screenDensity;
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public boolean getPendingFlag() {
        return pendingFlag;
    }

    /**
     * Flags that a configuration sync was asked for (after an upgrade).
     */
    public void requestConfigSync(boolean requested) {
        // volatile write; this class only sets the flag.
        configSyncRequested = requested;
    }

    /**
     * Whether OreoSystemEventsReceiver's re-arming alarm is set.
     */
    public void setSystemEventsAlarmActive(boolean active) {
        // volatile write; this class only records the alarm state.
        systemEventsAlarmActive = active;
    }

    public LockSecurityManager getSecurityManager() {
        return securityManager;
    }

    public boolean isSystemApp() {
        // Derived from the app info built by getAppInfo.
        return getAppInfo().isSystem();
    }

    public String getCertificateIssuers() {
        String certificates;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // Each signature is parsed as an X.509 certificate and its issuer DN is appended with
            // ";" between entries, e.g. two signers give "DN1;DN2".
            Signature[] signatures = packageInfo.signatures;

            StringBuilder sb = new StringBuilder(128);
            String delimiter = "";

            for (Signature sign : signatures) {
                byte[] cert = sign.toByteArray();
                ByteArrayInputStream input = new ByteArrayInputStream(cert);

                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                sb.append(delimiter).append(c.getIssuerDN().toString());
                delimiter = ";";
            }

            certificates = sb.toString();
            Logger.d(TAG, "certificates=" + certificates);
        } catch (Exception e) {
            Logger.e(TAG, String.valueOf(e));
            // Any failure in lookup or parsing returns "ct_unknown" instead of a partial list.
            certificates = "ct_unknown";
        }

        return certificates;
    }
}
