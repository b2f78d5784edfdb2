/*
 * Collects app analytics events and turns each into one colon-separated text record that is added
 * to a UserActionStore. Nearly every report method is a thin wrapper: it fills a fixed group text,
 * a label and up to four detail fields, then calls trackBannerAction. That method always passes a
 * line to Logger.d and, when asked to store and the store allows reporting, adds the record and
 * sometimes a heap-usage record. One process-wide instance is created lazily by getInstance or
 * replaced by setInstance. The nested reporters, the SDK callback and EventBuilder all feed the
 * enclosing instance's trackBannerAction.
 */
package com.evririo.lockscreen.statistics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.OsdStatsSettings;
import com.evririo.lockscreen.notifications.Session;
import com.evririo.lockscreen.plugins.rss.engine.Feed;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Supplier;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * Implements BannerStatsSink, so code that holds only that interface still reaches
 * trackBannerEvent and trackBannerAction, and through them the same event store as the report
 * methods below.
 */
public class GA implements BannerStatsSink {

    private static final String TAG = GA.class.getSimpleName();
    /**
     * Volatile so that the unlocked null check in getInstance sees either null or a fully built
     * object, written inside the synchronized blocks of initInstance and setInstance.
     */
    private static volatile GA instance = null;

    /**
     * Receives every stored record. Its isReportAllowed answer is asked again for each event that
     * requests storage, so a change in that answer affects only later events.
     */
    private final UserActionStore eventStore;
    // Application context
    private final Context mContext;
    /**
     * Built in the constructor with this GA passed in; getGcmReporter returns this same object for
     * the life of the instance.
     */
    private final GcmReporter gcmReporter;
    /**
     * Built the same way as gcmReporter but typed as AdEventTracker; getEventSink hands out this
     * object.
     */
    private final AdEventTracker eventSink;
    /**
     * Only isMemoryUsageEnabled is read here, once per stored event, to decide whether a
     * heap-usage record follows that event.
     */
    private final OsdStatsSettings devOptions;
    /**
     * Queried on every createEventFactory call rather than cached, so a changed setting takes
     * effect on the next scheduleDelayedSend. The Boolean is unboxed, so the supplier must not
     * yield null.
     */
    private final Supplier<Boolean> networkReportingEnabled;

    private float unspecifiedValue = -1.0f;
    /**
     * The labels below go into the second field of records. Three report methods pass
     * connectionFailedAction directly and tell their cases apart by the later fields.
     */
    private final String connectionFailedAction = "Connection Failed";
    private final String processResponseFailedAction = "Process Response Failed";
    private final String installedApplicationAction = "installed application";
    private final String setPluginActiveAction = "set plugin as active";
    private final String setPluginInactiveAction = "set plugin as inactive";
    private final String showDynamicThemeShareDialogAction = "show choose dynamic theme share dialog";
    private final String installedPluginAction = "installed plugin";
    private final String uninstallPluginAction = "uninstall plugin";
    private final String installedThemeAction = "installed theme";
    private final String uninstalledThemeAction = "uninstalled theme";
    private final String setCurrentThemeAction = "set current theme";
    private final String setCurrentThemeFromServerAction = "set current theme from server";

    private final String slideLeftToRingAction = "open from left slider to ring";
    private final String ringToLeftSliderAction = "open from ring to left slider";
    private final String slideRightToRingAction = "open from right slider to ring";
    private final String ringToRightSliderAction = "open from ring to right slider";
    private final String openContactsAction = "Open contacts";
    private final String openMyAppsAction = "Open my apps";
    private final String openCameraAppsAction = "Open camera apps";
    private final String openRecentAppsAction = "Open recent apps";
    private final String soundChangeAction = "sound change";
    private final String setNotificationActiveAction = "Set Notification Active";
    private final String setNotificationInactiveAction = "Set Notification Inactive";

    private final String playAction = "Play";
    private final String playAdAction = "Play Ad";
    private final String PAUSE= "Pause";
    private final String screenModeAction = "Screen Mode";
    private final String shareFromSettingsAction = "Share from settings";
    private final String shareFromLockscreenAction = "Share from lockscreen";
    private final String showShareDialogAction = "Show share dialog";
    private final String showShareSettingsChangeAction = "Show share settings change";
    private final String showMuteSettingsChangeAction = "Show mute settings change";
    private final String automaticAction = "automatic";
    private final String setAction = "set";
    private final String revertAction = "revert";
    private final String settingFromLockScreenAction = "setting from lock screen";

    private final String rssFeedEnabledAction = "RSS feed enabled";
    private final String rssFeedDisabledAction = "RSS feed disabled";
    private final String setPluginActiveByConfigAction = "set plugin as active by configuration";
    private final String setPluginInactiveByConfigAction = "set plugin as inactive by configuration";

    private final String removeAllDynamicAction = "remove_all_dynamic";
    private final String changeLanguageAction = "Change Language";
    private final String changeThemeAction = "Change theme";
    private final String selectBackgroundAction = "Select background";
    private final String clearBackgroundAction = "Clear background";
    private final String settingsAction = "Settings";
    private final String securityAction = "Security";
    private final String shareStartAction = "Share start";
    private final String dynamicMenuOptionAction= "Dynamic menu option";
    private final String closeSettingsAction= " Close settings";

    private final String fullScreenAction="full screen";
    private final String roamingAction="roaming";
    private final String keyFeedbackAction="key feedback";
    private final String wifiOnlyAction="wifi only";
    private final String keySwitchDirectionAction="key switch direction";

    private final String dismissedAction = "dismissed";
    /**
     * Handed out by getEventCallback. Every record it makes starts with SDKNotifications Action
     * and is stored without the immediate-send flag, except retrieval errors, which set it.
     */
    private final SdkCallback sdkCallback = new SdkCallback() {
        @Override
        public void reportClick(String priorityInfoStr, String campaignName, int currentImpressionsCounter,
                int maxImpressions, String actionString, Session.PriorityInfo priorityInfo,
                int currentNotificationsCounter, int maxNotifications) {
            // Click, clear and impression share reportSdkEvent and differ only in the label. The
            // first argument lands in the category field and the campaign name in bannerName.
            reportSdkEvent("click sdk", priorityInfoStr, campaignName, currentImpressionsCounter, maxImpressions,
                    actionString, priorityInfo, currentNotificationsCounter, maxNotifications);
        }

        @Override
        public void reportClear(String priorityInfoStr, String campaignName, int currentImpressionsCounter,
                int maxImpressions, String actionString, Session.PriorityInfo priorityInfo,
                int currentNotificationsCounter, int maxNotifications) {
            reportSdkEvent("clear sdk", priorityInfoStr, campaignName, currentImpressionsCounter, maxImpressions,
                    actionString, priorityInfo, currentNotificationsCounter, maxNotifications);
        }

        @Override
        public void reportImpression(String priorityInfoStr, String campaignName, int currentImpressionsCounter,
                int maxImpressions, String actionString, Session.PriorityInfo priorityInfo,
                int currentNotificationsCounter, int maxNotifications) {
            reportSdkEvent("impression sdk", priorityInfoStr, campaignName, currentImpressionsCounter, maxImpressions,
                    actionString, priorityInfo, currentNotificationsCounter, maxNotifications);
        }

        @Override
        public void reportDisplayError(String noticeType, String campaignName, String error,
                String paramsStr) {
            // The four strings are stored as given, without URL encoding, unlike the counters
            // payload of reportSdkEvent.
            trackBannerAction("SDKNotifications Action", "display error", noticeType, campaignName, error,
                    paramsStr, true, false);
        }

        @Override
        public void reportPlan(int currentCount, int maxAllowed, int totalEligible) {
            // The counts become decimal text. currentCount 2, maxAllowed 5 and totalEligible 12
            // give category 2, bannerName 5 and action 12, with an empty last field.
            trackBannerAction("SDKNotifications Action", "plan", String.valueOf(currentCount),
                    String.valueOf(maxAllowed), String.valueOf(totalEligible), "", true, false);
        }

        @Override
        public void reportRetrievalError(String noticeType, String campaignName, String errorMessage,
                String notificationType, @Nullable Throwable throwable) {
            // Reduces the chain to its innermost throwable. A null throwable gives null, and then
            // the error is just errorMessage.
            Throwable rootCause = findRootCause(throwable);
            String rootCauseMsg = String.valueOf(rootCause);
            // The root-cause text is cut to 300 characters before encoding, so the encoded part
            // can be longer. For example, java.net.SocketTimeoutException: timed out becomes
            // java.net.SocketTimeoutException%3A+timed+out after errorMessage and the separator "
            // _ ". errorMessage itself is not encoded.
            String error = errorMessage + (rootCause != null ? " _ " + urlEncode(rootCauseMsg.substring(0,
                    Math.min(300, rootCauseMsg.length()))) : "");
            trackBannerAction("SDKNotifications Action", "retrieval error", noticeType, campaignName, error,
                    notificationType, true, true);
        }

        private void reportSdkEvent(String action, String priorityInfoStr, String campaignName,
                int currentImpressionsCounter, int maxImpressions, String actionString,
                Session.PriorityInfo priorityInfo, int currentNotificationsCounter, int maxNotifications) {
            // priorityInfo is dereferenced for four values, so it must not be null. Those values
            // and the four int arguments are packed into one JSON object.
            String pp = new NotificationsStatisticsFormat(currentImpressionsCounter, maxImpressions,
                    currentNotificationsCounter,
                    priorityInfo.maxNotifications,
                    priorityInfo.priority,
                    priorityInfo.totalEligible,
                    priorityInfo.isScreenOff,
                    maxNotifications).toString();
            // The JSON is URL-encoded before it enters the colon-joined record, so its quotes,
            // colons and commas stay inside one field. For example, the start {"z":3 becomes
            // %7B%22z%22%3A3.
            trackBannerAction("SDKNotifications Action", action, priorityInfoStr, campaignName,
                    urlEncode(pp), actionString, true, false);
        }
    };

    /**
     * Reporter objects bound to this instance. As inner classes they call this GA's
     * trackBannerAction, so a subclass override of that method applies to them too.
     */
    public final ApplicationSettingReporter applicationSettingReporter = new ApplicationSettingReporter();
    public final UpgradeReporter upgradeReporter = new UpgradeReporter();
    public final EmptyReporter emptyReporter = new EmptyReporter();
    public final PluginActionReporter pluginActionReporter = new PluginActionReporter();


    public class UpgradeReporter {

        public void reportUpgradeResult(String current, String available, String type, boolean result) {
            // bannerName reads current > available, for example 1.2 > 1.3. result is stored as the
            // text true or false in the last field.
            trackBannerAction("Application setting", "upgrading", "Version Upgrade", current + " > " + available,
                    type, String.valueOf(result), true, true);
        }

        public void reportApkDownload(String current, String available, URL url, String message) {
            // A null url becomes the text null. Every colon in the URL text becomes an underscore,
            // so scheme:rest turns into scheme_rest and adds no separator to the colon-joined
            // record.
            trackBannerAction("Application setting", "Upgrade download APK", "Version Upgrade",
                    current + " > " + available, String.valueOf(url).replace(":","_"), message,
                    true, false);
        }

        public void reportUpgradeInstall(String current, String available, String message) {
            trackBannerAction("Application setting", "Upgrade install", "Version Upgrade", current + " > " + available,
                    message, "", true, false);
        }

        public void reportUpgradeFailed(String current, String available, String message) {
            // Only the failure message is URL-encoded here; reportUpgradeInstall stores its
            // message as given.
            trackBannerAction("Application setting", "Upgrade failed", "Version Upgrade", current + " > " + available,
                    urlEncode(message), "", true, false);
        }

    }

    public class ApplicationSettingReporter {

        public void reportBug() {
            trackBannerAction("Application setting", "Report bug", "", "", "", "", true, true);
        }

        public void reportFeatureSuggestion() {
            trackBannerAction("Application setting", "Suggest new Feature", "", "", "", "", true, true);
        }

        public void reportCopyright() {
            trackBannerAction("Application setting", "copyright", "", "", "", "", true, false);
        }

        public void reportContactUs() {
            trackBannerAction("Application setting", "Contact us", "", "", "", "", true, false);
        }

        /**
         * Private, so only the enclosing GA can create it; applicationSettingReporter holds the
         * instance.
         */
        private ApplicationSettingReporter() {
        }

    }

    /**
     * gcmReporter and eventSink are built last, after the store, settings and supplier are
     * assigned, so each receives a GA whose other fields are already set.
     */
    private GA(final Context context, final OsdStatsSettings devOptions,
            final Supplier<Boolean> networkReportingEnabled) {
        this.networkReportingEnabled = networkReportingEnabled;
        // Keeps the application context, not the one passed in, so this long-lived singleton does
        // not keep a passed Activity or Service alive.
        mContext = context.getApplicationContext();

        eventStore = UserActionStore.getInstance();
        this.devOptions = devOptions;

        gcmReporter = new GcmReporter(this);
        eventSink = new BannerAdEventTracker(this);
    }

    /**
     * Takes its settings object and reporting flag from Application.getInstance(), so the
     * Application must be ready before the first GA is created.
     */
    protected GA(Context context) {
        this(context, Application.getInstance().getService(OsdStatsSettings.class),
                Application.getInstance().getSettings().statistics.networkReportingEnabled);
    }

    /**
     * The unlocked check returns an existing instance at once. context is used only when no
     * instance exists yet, so later callers' contexts are ignored.
     */
    public static GA getInstance(Context context) {
        if (instance == null) {
            initInstance(context);
        }
        return instance;
    }

    /**
     * Checks again inside the lock so that two threads racing past the unlocked check in
     * getInstance still create only one instance.
     */
    private static void initInstance(Context context) {
        synchronized (GA.class) {
            if (instance == null) {
                instance = createInstance(Application.getInstance().getActivationMode(), context);
            }
        }
    }

    /**
     * PASSIVE mode selects the ActivationAwareGA subclass. Any other mode, including null, gets a
     * plain GA, because PASSIVE.equals(null) is false.
     */
    private static GA createInstance(ActivationMode currActivationMode, Context context) {
        if (ActivationMode.PASSIVE.equals(currActivationMode)) {
            Logger.d(TAG, "create() - Delayed Reporting object is set!");
            return new ActivationAwareGA(context);
        }

        Logger.d(TAG, "create() - Regular reporting object is set!");
        return new GA(context);
    }

    /**
     * Replaces the instance even when one exists. getInstance never re-checks the activation mode,
     * so this is the path that chooses the class again. Objects that already hold the old instance
     * keep using it.
     */
    public static void setInstance(Context context) {
        synchronized (GA.class) {
            instance = createInstance(Application.getInstance().getActivationMode(), context);
        }
    }

    /**
     * Reads no instance state; the answer depends only on the argument.
     */
    public boolean isPassiveMode(ActivationMode currActivationMode) {
        return ActivationMode.PASSIVE.equals(currActivationMode);
    }

    /**
     * Follows getCause links to the innermost throwable. For A caused by B caused by C it returns
     * C; a throwable with no cause is returned as is; null gives null.
     */
    @Nullable
    private static Throwable findRootCause(@Nullable Throwable throwable) {
        while (throwable!=null){
            if (throwable.getCause() == null) {
                break;
            }
            throwable = throwable.getCause();
        }
        return throwable;
    }

    /**
     * Performs the action once on the calling thread and again about five seconds later. The same
     * Action object is used both times.
     */
    public void scheduleDelayedSend() {
        final Action action = createEventFactory();
        action.perform();

        // The Runnable captures the action built above, so changing the reporting setting during
        // the five seconds does not change which action runs.
        ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                action.perform();
            }
        }, 5, TimeUnit.SECONDS);
    }

    @NonNull
    private Action createEventFactory() {
        Action eventFactory;
        // When network reporting is on, a new NetworkStateEventFactoryImpl is built for this GA
        // and the application context; otherwise Action.NO_OP is returned.
        if (networkReportingEnabled.get()) {
            eventFactory = new NetworkStateEventFactoryImpl(this, mContext);
        } else {
            eventFactory = Action.NO_OP;
        }
        return eventFactory;
    }

    public synchronized void onUnlockStart() {

    }

    public synchronized void onUnlockEnd() {

    }

    /**
     * Compact JSON payload for SDK notification counters. Instances are built only in
     * reportSdkEvent and turned into text by toString.
     */
    static class NotificationsStatisticsFormat implements KeepClass {

        /**
         * Static, so Gson leaves it out of the output, and one Gson serves all instances.
         */
        private static final Gson GSON = new Gson();

        // Field names are the keys of the serialized JSON
        private final int z;
        private final int zl;
        private final int x;
        private final int xl;
        private final int d;
        private final int dl;
        private final int o;
        private final int mpw;

        /**
         * z and zl take the impression counter and its maximum, x and xl the notification counter
         * and its maximum. d takes the priority, dl the eligible total, o the isScreenOn argument
         * and mpw the last argument.
         */
        public NotificationsStatisticsFormat(int currentImpressionsCounter, int maxImpressions, int currentNotificationsCounter,
                int maxNotifications, int priority, int totalEligible, int isScreenOn, int mpw) {
            this.z = currentImpressionsCounter;
            this.zl = maxImpressions;

            this.x = currentNotificationsCounter;
            this.xl = maxNotifications;

            this.d = priority;
            this.dl = totalEligible;
            this.o = isScreenOn;
            this.mpw = mpw;
        }

        @Override
        public String toString() {
            // For example, arguments 3, 10, 1, 5, 2, 7, 0 and 4 give compact JSON with z 3, zl 10,
            // x 1, xl 5, d 2, dl 7, o 0 and mpw 4, without spaces.
            return GSON.toJson(this);
        }
    }

    /**
     * isRing selects the ring-to-slider labels and isLeft selects the side. true, true gives open
     * from ring to left slider; false, false gives open from right slider to ring.
     */
    public synchronized void reportSlideDirection(boolean isRing, boolean isLeft) {
        trackBannerAction("Unlock actions",
                (isRing ? ( isLeft ? ringToLeftSliderAction : ringToRightSliderAction) :
                    isLeft ? slideLeftToRingAction : slideRightToRingAction),"","","","",true, false);
    }

    public void reportFingerprintUnlock() {
        trackBannerAction("Unlock actions", "Fingerprint","","","","", true,false);
    }
    /**
     * Stored without the immediate-send flag; the last field names the sensor.
     */
    public void reportFingerprintSkip() {
        trackBannerAction("Unlock actions", "skip start","","","","fingerprint sensor", true,false);
    }

    /**
     * In PASSIVE mode nothing reaches trackBannerAction. Otherwise the installed version name goes
     * into the category field.
     */
    public synchronized void reportAppInstalled(ActivationMode currActivationMode) {
        if (ActivationMode.PASSIVE.equals(currActivationMode)) {
            Logger.d(TAG, "appInstalled() - do NOT report! PASSIVE mode!");
            return;
        }

        trackBannerAction("Application setting", installedApplicationAction, Application
                .getInstance().getAppInfo().getVersionName(), "", "", "", true, true);
    }

    public synchronized void reportAppSettingChange(ActivationMode currActivationMode,
                                                    Application.From theme) {
        // The mode's name becomes the label and the From constant's name the category. A null mode
        // or theme throws NullPointerException.
        trackBannerAction("Application setting", currActivationMode.getName(), theme.name(),
                "", "", "", true, true);
    }

    /**
     * Returns the single callback field, so all SDK events go through one object.
     */
    @NonNull
    public SdkCallback getEventCallback() {
        return sdkCallback;
    }

    @NonNull
    public GcmReporter getGcmReporter() {
        return gcmReporter;
    }

    @NonNull
    public AdEventTracker getEventSink() {
        return eventSink;
    }

    /**
     * The last field is User only when isSetByUser is true; otherwise it is empty.
     */
    public synchronized void reportCurrentTheme(final String currentTheme, boolean isSetByUser) {
        trackBannerAction("Themes Actions", setCurrentThemeAction, currentTheme, "", "", isSetByUser ? "User" : "", true, true);
    }

    public synchronized void reportThemeFromServer(final String themeId) {
        trackBannerAction("Themes Actions", setCurrentThemeFromServerAction, themeId, "", "", "", true, true);
    }

    public synchronized void reportThemeInstalled(final String theme) {
        trackBannerAction("Themes Actions", installedThemeAction, theme, "", "", "", true, true);
    }

    public synchronized void reportThemeUninstalled(final String theme) {
        trackBannerAction("Themes Actions", uninstalledThemeAction, theme, "", "", "", true, true);
    }

    public synchronized void reportPluginInstalled(String pluginName) {
        trackBannerAction("Plugin actions", installedPluginAction, pluginName, "", "", "", true, true);
    }

    public synchronized void reportPluginUninstalled(String pluginName) {
        trackBannerAction("Plugin actions", uninstallPluginAction, pluginName, "", "", "", true, true);
    }

    public synchronized void reportPluginActive(String pluginName, boolean active) {
        // active chooses between two labels; the plugin name goes into the category field.
        trackBannerAction("Plugin actions", (active) ? setPluginActiveAction : setPluginInactiveAction, pluginName, "", "", "", true, true);
    }

    public synchronized void reportPluginActiveByConfig(String pluginName, boolean active) {
        // Records under the Application setting group, apart from the Plugin actions records of
        // reportPluginActive.
        trackBannerAction("Application setting", (active) ? setPluginActiveByConfigAction : setPluginInactiveByConfigAction, pluginName, "", "", "", true, true);
    }

    public synchronized void reportFullScreen(boolean isFullScreen) {
        // The boolean becomes Enable or Disable in the category field; the roaming and wifi-only
        // reporters below use the same form.
        trackBannerAction("Advanced setting", fullScreenAction, isFullScreen?"Enable":"Disable","","","", true, true);
    }

    public synchronized void reportRoaming(boolean isRoaming) {
        trackBannerAction("Advanced setting", roamingAction, isRoaming?"Enable":"Disable","","","", true, true);
    }

    public synchronized void reportWifiOnly(boolean isWifiOnly) {
        trackBannerAction("Advanced setting", wifiOnlyAction, isWifiOnly?"Enable":"Disable","","","", true, true);
    }

    public synchronized void reportPersonalBackground(boolean isSet) {
        // isSet chooses the label set, otherwise revert; every other detail field is empty.
        trackBannerAction("Personal background setting", isSet ? setAction : revertAction, "", "", "", "", true, true);
    }

    public synchronized void reportPluginOpen(String pluginName, String tabAction, String url, String automaticUrl) {
        // All four arguments are stored as given, without URL encoding.
        trackBannerAction("Plugin actions", "Open", pluginName, tabAction, url, automaticUrl, true, true);
    }

    public synchronized void reportPluginClose(String pluginName) {
        trackBannerAction("Plugin actions", "Close", pluginName, "", "", "", true, true);
    }

    public synchronized void reportPluginCloseTap(String tab) {
        // Same Close label as reportPluginClose, with a tab in place of a plugin name, so both
        // produce records of the same shape.
        trackBannerAction("Plugin actions", "Close", tab, "", "", "", true, true);
    }

    public synchronized void reportPluginImpression(String tab) {
        trackBannerAction("Plugin actions", "Impression", tab, "", "", "", true, true);
    }

    public synchronized void reportPluginNoData(String tab) {
        trackBannerAction("Plugin actions", "no data", tab, "", "", "", true, true);
    }

    public synchronized void reportPluginImpressionWithExtra(String pluginName, String extra) {
        trackBannerAction("Plugin actions", "Impression", pluginName, extra, "", "", true, true);
    }

    public synchronized void reportWidgetColor(String color) {
        trackBannerAction("Date/Time Widgets", "Widgets Color", color, "", "", "", true, true);
    }

    public synchronized void reportWidgetSize(String size) {
        trackBannerAction("Date/Time Widgets", "Widgets Sizes", size, "", "", "", true, true);
    }

    public synchronized void reportRssFeedToggle(boolean isEnabled, String taskName) {
        // Stored without the immediate-send flag, unlike the plugin reporters around it.
        trackBannerAction("Plugin actions", (isEnabled) ? rssFeedEnabledAction : rssFeedDisabledAction, taskName, "", "", "", true, false);
    }

    public synchronized void reportPluginClick(String pluginName, String url, String url2) {
        // Only url2 is URL-encoded. Through reportPluginClickArray, pluginName goes to category,
        // url to bannerName and the encoded url2 to action.
        reportPluginClickArray(pluginName, url, urlEncode(url2));
    }

    public synchronized void reportFeedClick(String tabName, String category, String tag, Feed.FeedType type) {
        // type must not be null; its getValue() text fills the last field.
        trackBannerAction("Plugin actions", "click", tabName, category, tag, type.getValue(), true, true);
    }

    public synchronized void reportFeedImpression(String tabName, String category, int index, Feed.FeedType type) {
        // index is stored as decimal text, so 0 becomes 0 and 12 becomes 12.
        trackBannerAction("Plugin actions", "Impression", tabName, category, String.valueOf(index), type.getValue(), true, true);
    }

    public synchronized void reportCheckMark(String tab, boolean checkMark) {
        // true becomes To Gallery and false becomes From Gallery in bannerName.
        trackBannerAction("Plugin actions", "Check mark", tab, Boolean.valueOf(checkMark) ? "To Gallery" : "From Gallery", "", "", true, true);
    }

    public void reportLockscreenReset() {
        // The category field is the fixed text AID; the record is stored without the
        // immediate-send flag.
        trackBannerAction("Lockscreen actions", "Reset", "AID", "", "", "", true, false);
    }

    public synchronized void reportSlideSettingsIconTap() {
        trackBannerAction("Slide setting", "Settings icon tap", "", "", "", "", true, true);
    }

    public void reportConnectionFailed(String request) {
        // Passes an empty error, which urlEncode keeps empty.
        reportConnectionFailedWithDetail(request, "");
    }

    public void reportConnectionFailedWithDetail(String request, String error) {
        // request and error are URL-encoded so that colons in them stay inside their fields. A
        // null request or error is stored as an empty field.
        trackBannerAction("Application setting",
                connectionFailedAction,
                urlEncode(request),
                "", "", urlEncode(error), true, true);
    }

    public void reportFailureThreshold(int maxThreshold, long timeout, String request) {
        // Uses the Connection Failed label with a fixed category. maxThreshold 5 and timeout 30000
        // are stored as 5 and 30000, followed by the encoded request.
        trackBannerAction("Application setting",
                connectionFailedAction,
                "Failure Threshold reached",
                String.valueOf(maxThreshold),
                String.valueOf(timeout),
                urlEncode(request), true, true);
    }

    public void reportUrlVerifyFailed(String request, boolean crcEqual, String error) {
        // crcEqual is stored as true or false, between the encoded request and the encoded error.
        trackBannerAction("Application setting",
                connectionFailedAction,
                "URL Verify failed",
                urlEncode(request),
                String.valueOf(crcEqual),
                urlEncode(error), true, true);
    }

    public synchronized void reportProcessResponseFailed(String request) {
        // request is stored as given here, without the encoding that reportConnectionFailed
        // applies.
        trackBannerAction("Application setting", processResponseFailedAction, request, "", "", "", true, true);
    }

    public synchronized void reportThemeSettingsOpen() {
        trackBannerAction("Application setting", "Theme setting", "Open settings", "", "", "", true, true);
    }

    public synchronized void reportThemeLoadMore() {
        trackBannerAction("Application setting", "Theme setting", "Load more", "", "", "", true, true);
    }

    public synchronized void reportHomeButtonSettingsOpen() {
        trackBannerAction("Application setting", "Home button setting", "Open settings", "", "", "", true, true);
    }

    public synchronized void reportHomeButtonWizard(boolean isSet) {
        // The category reads Home button wizard: On or Home button wizard: Off.
        trackBannerAction("Application setting", "Home button setting", "Home button wizard: " +
                (isSet ? "On" : "Off"), "", "", "", true, true);
    }

    public synchronized void reportLauncherAfterUnlock() {
        trackBannerAction("Application setting", "Home button setting", "Set launcher after unlock", "", "", "", true, true);
    }

    public synchronized void reportPluginSettingsOpen() {
        trackBannerAction("Application setting", "Plugin setting", "Open settings", "", "", "", true, true);
    }

    public synchronized void reportRssLoadMore() {
        trackBannerAction("Application setting", "RSS setting", "Load more", "", "", "", true, true);
    }

    public synchronized void reportRssSettingsOpen(int index) {
        // The index is appended to the label, so index 2 gives RSS setting 2.
        trackBannerAction("Application setting", "RSS setting " + index, "Open settings", "", "", "", true, true);
    }

    public synchronized void reportAdvancedSettingsOpen() {
        trackBannerAction("Application setting", "Advanced setting", "Open settings", "", "", "", true, true);
    }

    public synchronized void reportSelectBackground() {
        trackBannerAction("Slide settings", selectBackgroundAction, "", "", "", "", true, true);
    }

    public synchronized void reportSettingsTap() {
        trackBannerAction("Slide settings", settingsAction, "", "", "", "", true, true);
    }

    public synchronized void reportSecurityTap() {
        trackBannerAction("Slide settings", securityAction, "", "", "", "", true, true);
    }

    public synchronized void reportShareStart() {
        trackBannerAction("Slide settings", shareStartAction, "", "", "", "", true, true);
    }

    public synchronized void reportBannerClick(String task, String url) {
        // The click URL is encoded into the action field. reportBannerImpression below puts its
        // URL, unencoded, in the last field instead.
        trackBannerAction("Banner Actions", "Click", "Settings", task, urlEncode(url), "", true, true);
    }

    public synchronized void reportBannerImpression(String task, String url) {
        trackBannerAction("Banner Actions", "Impression", "Settings", task, "", url, true, true);
    }

    public synchronized void reportPluginSettingsOpened() {
        trackBannerAction("Plugin actions", "Open settings", "Settings", "", "", "", true, true);
    }

    public synchronized void reportPluginSettingsClosed() {
        trackBannerAction("Plugin actions", closeSettingsAction, "Settings", "", "", "", true, true);
    }

    public synchronized void reportImageSelected() {
        trackBannerAction("Personal gallery", "Image selected", "", "", "", "", true, false);
    }

    public void reportImageRemoved() {
        trackBannerAction("Personal gallery", "Image removed", "", "", "", "", true, false);
    }

    @SuppressWarnings("unused")
    public void onActivityAttached(Activity activity) {
        // NO-OP
    }

    public void reportOperatorData(boolean checked) {
        // Logs at error level before tracking. The two System.currentTimeMillis calls are
        // separate, so the logged and stored timestamps can differ by a few milliseconds.
        Logger.e(TAG, "Category : Plugin actions" + " event : " + (checked ? "allowed operator data" : "dissallowed operator data") + " starterID : " + "com.evririo.lockscreen.plugins.VServ" + " timestamp : " + System.currentTimeMillis());
        trackBannerAction("Plugin actions", checked ? "allowed operator data" : "dissallowed operator data", "com.evririo.lockscreen.plugins.VServ", "", "", String.valueOf(System.currentTimeMillis()), true, true);
    }

    /**
     * Entry for callers with raw text. Each of the six fields is URL-encoded before
     * trackBannerAction, with null becoming an empty string; both flags pass through unchanged.
     */
    @Override
    public void trackBannerEvent(String connectionState, String type, String category, String bannerName,
                                 String action, String error,
                                 boolean doStoreAction, boolean sendImmediately) {
        final String encodedConnectionState = urlEncode(connectionState);
        final String encodedType = urlEncode(type);
        final String encodedCategory = urlEncode(category);
        final String encodedBannerName = urlEncode(bannerName);
        final String encodedAction = urlEncode(action);
        final String encodedError = urlEncode(error);
        trackBannerAction(encodedConnectionState, encodedType, encodedCategory, encodedBannerName,
                encodedAction, encodedError, doStoreAction, sendImmediately);
    }

    /**
     * Every report in this class ends here. A stored record joins connectionState, type, category,
     * bannerName, action, the formatted time and error with colons, so the time sits between
     * action and error. For example, Plugin actions, Open, rss and empty details give Plugin
     * actions:Open:rss:::TIME:.
     */
    @Override
    public void trackBannerAction(String connectionState, String type, String category,
                                  String bannerName, String action, String error,
                                  boolean doStoreAction, boolean sendImmediately) {
        // One builder is reused for the log line, the record and the memory line, and is cleared
        // with setLength(0) between them. 100 is only its starting capacity.
        StringBuilder buf = new StringBuilder(100);
        // Formatted once, so the log line and both stored records carry the same time.
        String currentTime = AppUtils.formatDate(System.currentTimeMillis());
        // The debug line is built on every call, whether or not anything is stored. It uses the
        // record's field order after a fixed prefix.
        Logger.d(TAG, buf.append("hg77 registerEvent ").
                append(connectionState).append(':').append(type).append(':').append(category).
                append(':').append(bannerName).append(':').append(action).append(':').
                append(currentTime).append(':').append(error).toString());

        // When doStoreAction is false the store is not asked at all. When the store disallows
        // reporting, the event reaches only the log.
        if (doStoreAction && eventStore.isReportAllowed()) {
            buf.setLength(0);
            String infoLogString = buf.append(connectionState).append(':').append(type).
                    append(':').append(category).append(':').append(bannerName).append(':').
                    append(action).append(':').append(currentTime).append(':').
                    append(error).toString();
            eventStore.addEvent(infoLogString);

            // The memory line follows directly after the event it belongs to, and only for events
            // that were stored.
            if(devOptions.isMemoryUsageEnabled()) {
                // Used heap is total minus free bytes. Integer division by 1024 twice gives whole
                // megabytes, so 52,428,800 bytes is 50 MB and anything under 1 MB is 0 MB.
                long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                buf.setLength(0);
                // Keeps the seven-field layout: Event Memory, the size, three empty fields, the
                // time and an empty last field, as in Event Memory:50 MB::::TIME:.
                String usedMemoryLogString = buf.append("Event Memory").append(':').
                        append(usedMemory / 1024 / 1024).append(" MB").append(':').
                        append(':').append(':').append(':').append(currentTime).
                        append(':').toString();
                eventStore.addEvent(usedMemoryLogString);
            }
        }
    }

    public void reportInterstitialImpression(String packName) {
        // The impression time in milliseconds goes into bannerName and the package into category.
        trackBannerAction("ads_interstitials", "impression", packName, Long.toString(System.currentTimeMillis()),
                "", "", true, true);
    }

    public void reportInterstitialClosed(String packName, String impressionTime) {
        // Here impressionTime is the category and packName the bannerName, the reverse of the
        // fields used by reportInterstitialImpression.
        trackBannerAction("ads_interstitials", "closed", impressionTime, packName,
                "", "", true, true);
    }

    public void reportInterstitialClick(String destUrl, String impressionTime) {
        // destUrl is URL-encoded because it becomes one field of the colon-joined record.
        trackBannerAction("ads_interstitials", "click", impressionTime, urlEncode(destUrl),
                "", "", true, true);
    }

    public void reportThemeShare(final String packName, String source) {
        trackBannerAction("Themesactions", "Share Theme", packName, "", source, "", true, true);
    }

    public void reportThemeHallOfFame(final String packName, String source, String link) {
        trackBannerAction("Themesactions", "Click", packName, "Hall Of Fame", source, link, true, true);
    }

    public void reportThemeExpand(final String packName) {
        trackBannerAction("Themes Actions", "Expand Theme", packName, "", "", "", true, true);
    }

    public void reportThemeRestore(final String packName) {
        trackBannerAction("Themes Actions", "Restore Theme", packName, "", "", "", true, true);
    }

    public void reportUnlockFromTheme(final String packName) {
        trackBannerAction("Unlock actions", "Open From Theme", packName, "", "", "", true, true);
    }

    public void reportThemeGamePlay(final String packName, long score) {
        // The score is stored as decimal text in the action field.
        trackBannerAction("Themes Actions", "Game Play", packName, "", String.valueOf(score), "", true, true);
    }

    public void reportExternalPluginInstalled(String packName) {
        trackBannerAction("Plugin actions", "installed external plugin", packName, "", "", "", true, true);
    }

    @NonNull
    public static String urlEncode(@Nullable String str) {
        String encodedStr = "";
        if (str != null) {
            try {
                encodedStr = URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.e(TAG, "Problem encoding uri: " + str, e);
            }
        }
        return encodedStr;
    }

    public void reportNotificationActive(String productType, boolean isActive) {
        // isActive chooses between the two notification labels; productType fills the category
        // field.
        trackBannerAction("Application setting",
                isActive ? setNotificationActiveAction : setNotificationInactiveAction,
                productType, "", "", "", true, true);
    }

    /**
     * Needs at least three values, or it throws ArrayIndexOutOfBoundsException. The values fill
     * category, bannerName and action in that order, and the last field stays empty.
     */
    private void reportPluginClickArray(String... params) {
        trackBannerAction("Plugin actions", "Click", params[0], params[1], params[2], "", true, true);
    }

    /**
     * The parameters are reassigned with their encoded forms; bannerType and bannerId are stored
     * as given.
     */
    public void reportBannerClickEncoded(String bannerType, String interType, String bannerLink, String bannerId) {
        interType = urlEncode(interType);
        bannerLink = urlEncode(bannerLink);
        trackBannerAction("Banner Actions", "Click", bannerType, interType, bannerLink, bannerId, true, true);
    }


    public void reportBannerImpressionEncoded(String bannerType, String interType, String bannerLink, String bannerId) {
        interType = urlEncode(interType);
        bannerLink = urlEncode(bannerLink);
        trackBannerAction("Banner Actions", "Impression", bannerType, interType, bannerLink, bannerId, true, true);
    }

    public void reportBannerLoadFailed(String bannerType, String errorCode, String interType, String bannerId) {
        // errorCode and interType are encoded. The layout matches reportBannerDisplayFailed except
        // for the label.
        errorCode = urlEncode(errorCode);
        interType = urlEncode(interType);
        trackBannerAction("Banner Actions", "Failed to load", bannerType, errorCode, interType, bannerId, true, true);
    }

    public void reportBannerDisplayFailed(String bannerType, String errorCode, String interType, String bannerId) {
        errorCode = urlEncode(errorCode);
        interType = urlEncode(interType);
        trackBannerAction("Banner Actions", "Failed to display", bannerType, errorCode, interType, bannerId, true, true);
    }

    public void reportPluginClickEmpty(String pluginName, String url) {
        // bannerName is left empty; url goes to action as given.
        reportPluginClickArray(pluginName, "", url);
    }

    public void reportPluginClickAlt(String tab, String category) {
        reportPluginClickArray(tab, "", category);
    }

    public void reportInAppBrowserClick(String url, String origin) {
        // The group is In-App Browser actions and the category In-App Browser. The url goes to
        // bannerName as given, and the encoded origin goes to action.
        reportPluginImpressionEncoded("In-App Browser actions", "In-App Browser", url, urlEncode(origin));
    }

    public void reportInAppBrowserRedirect(String url, String origin) {
        reportPluginRedirectEncoded("In-App Browser actions", "In-App Browser", url, urlEncode(origin));
    }

    public void reportInAppBrowserType(String url, String origin, int type) {
        // reportLinkTypeClick maps type to a label; there, url fills the tab position and the
        // encoded origin the url position.
        reportLinkTypeClick("In-App Browser actions", "In-App Browser", url, urlEncode(origin), type);
    }

    public void reportPluginNoDataEncoded(String plugin, String tab, String urlForFeedData) {
        trackBannerAction("Plugin actions", "no data", plugin, tab, urlEncode(urlForFeedData), "", true, true);
    }

    public void reportPluginEvent(String plugin, String tab, String url) {
        // Forwards with plugin as the category field, tab as bannerName and url encoded into
        // action.
        reportPluginImpressionEncoded("Plugin actions", plugin, tab, url);
    }

    public void reportPreloadContent(String plugin, String tab, String url) {
        // url is encoded into the action field; the last field stays empty.
        trackBannerAction("Plugin actions", "Preload content", plugin, tab, urlEncode(url), "", true, true);
    }

    public void reportPluginRedirect(String plugin, String tab, String url) {
        reportPluginRedirectEncoded("Plugin actions", plugin, tab, urlEncode(url));
    }

    public void reportPluginTypeClick(String plugin, String tab, String url, int type) {
        reportLinkTypeClick("Plugin actions", plugin, tab, urlEncode(url), type);
    }

    /**
     * URL-encodes its url argument into action, while name goes to bannerName as given.
     */
    public void reportPluginImpressionEncoded(String category, String tab, String name, String url) {
        trackBannerAction(category, "Impression", tab, name, urlEncode(url), "", true, true);
    }

    /**
     * Same layout as reportPluginImpressionEncoded, with the Redirect label.
     */
    private void reportPluginRedirectEncoded(String category, String plugin, String tab, String url) {
        trackBannerAction(category, "Redirect", plugin, tab, urlEncode(url), "", true, true);
    }

    /**
     * Maps the listed type codes to labels, such as 4 to EMAIL_TYPE and 8 to
     * SRC_IMAGE_ANCHOR_TYPE. Any other code, such as 1 or 6, keeps UNKNOWN_TYPE, and the label
     * goes into the last field.
     */
    private void reportLinkTypeClick(String category, String plugin, String tab, String url, int linkType) {

        String linkTypeStr = "UNKNOWN_TYPE";
        switch(linkType) {
            case 2:
                linkTypeStr = "PHONE_TYPE";
                break;
            case 3:
                linkTypeStr = "GEO_TYPE";
                break;
            case 4:
                linkTypeStr = "EMAIL_TYPE";
                break;
            case 5:
                linkTypeStr = "IMAGE_TYPE";
                break;
            case 7:
                linkTypeStr = "SRC_ANCHOR_TYPE";
                break;
            case 8:
                linkTypeStr = "SRC_IMAGE_ANCHOR_TYPE";
                break;
            case 9:
                // Last case, so no break is needed before the switch ends.
                linkTypeStr = "EDIT_TEXT_TYPE";
        }

        trackBannerAction(category, "Click", plugin, tab, urlEncode(url), linkTypeStr, true, true);
    }

    public void reportNotificationAction(String productName, String productType, String productLink, String productDetails) {
        // Logs at info level first. This overload stores productType as the label, productLink in
        // category, productName in bannerName and productDetails in action, none of them encoded.
        Logger.i(TAG, "GA : updateChnageIcon plugin name = " + productName + " action = " + productType);
        trackBannerAction("Notifications Action", productType, productLink, productName, productDetails, "", true, true);
    }

    public void reportNotificationImpressionIcon(String productName, String productLink) {
        trackBannerAction("Notifications Action", "impression icon", productName, productLink, "", "", true, true);
    }

    public void reportNotificationAction(String productName, String productType, String productLink) {
        // This overload puts productName in category and productLink in bannerName.
        trackBannerAction("Notifications Action", productType, productName, productLink, "", "", true, true);
    }

    public void reportNotificationClearBar(String productName, String productLink) {
        trackBannerAction("Notifications Action", "Clear bar", productName, productLink, "", "", true, true);
    }
    public void reportOverlayImpression(String productName, String packageName, String url) {
        // packageName is encoded into bannerName while url goes to action as given.
        // reportOverlayClick below encodes the url and leaves packageName as given.
        trackBannerAction("Notifications Action", "impression overlay", productName, urlEncode(packageName), url, "", true, true);
    }

    public void reportOverlayClick(String productName, String packageName, String url) {
        trackBannerAction("Notifications Action", "click overlay", productName, packageName, urlEncode(url), "", true, true);
    }

    public void reportPluginClickTriple(String tab, String category, String country) {
        // tab, category and country fill category, bannerName and action, none of them encoded.
        reportPluginClickArray(tab, category, country);
    }

    public void reportNotificationSwitch(String productName, String productType, String productLink) {
        // Produces the same record layout as the three-argument reportNotificationAction, as does
        // reportNotificationAction2 below.
        trackBannerAction("Notifications Action", productType, productName, productLink, "", "", true, true);
    }

    public void reportNotificationAction2(String productName, String productType, String productLink) {
        trackBannerAction("Notifications Action", productType, productName, productLink, "", "", true, true);
    }

    public void reportReceiveBar(String productLink) {
        // The category field is the fixed text ACTIVATE_START. The three bar reporters differ in
        // their label, and reportClearBarSwipe also puts Swipe in action.
        trackBannerAction("Notifications Action", "Receive bar", "ACTIVATE_START", productLink, "", "", true, true);
    }

    public void reportClearBarSwipe(String productLink) {
        trackBannerAction("Notifications Action", "Clear bar", "ACTIVATE_START", productLink, "Swipe", "", true, true);
    }

    public void reportClickBar(String productLink) {
        trackBannerAction("Notifications Action", "Click bar", "ACTIVATE_START", productLink, "", "", true, true);
    }

    public void reportSwipeToClear(String tab) {
        trackBannerAction("Plugin actions", "Swipe To Clear", tab, "", "", "", true, true);
    }

    public void reportClearAll(String tab) {
        trackBannerAction("Plugin actions", "Clear all", tab, "", "", "", true, true);
    }

    public void reportPluginRespond(String plugin, String tab, String name) {
        trackBannerAction("Plugin actions", "Respond", plugin, tab, name, "", true, true);
    }

    public void reportPluginPosition(String tab, int position) {
        // position is stored as decimal text in bannerName.
        trackBannerAction("Plugin actions", "Position", tab, String.valueOf(position), "", "", true, true);
    }

    public void reportNextArticleClick(String tabName, String clickData, String articleId) {
        // clickData is encoded into action. The fixed text Next Article sits in the last field, as
        // in reportNextArticleImpression.
        trackBannerAction("Banner Actions", "Click", tabName, articleId, urlEncode(clickData), "Next Article", true, true);
    }

    public void reportPluginImpressionNullable(String tab, String plugin, String link) {
        // A null link is passed on as null, and StringBuilder.append writes it as the text null,
        // whereas urlEncode would have given an empty string.
        trackBannerAction("Plugin actions", "Impression", tab, plugin, link != null ? urlEncode(link) : link, "", true, true);
    }

    public void reportNextArticleImpression(String tabName, String articleId) {
        trackBannerAction("Banner Actions", "Impression", tabName, articleId, "", "Next Article", true, true);
    }

    public void reportNotificationSettingsOpen() {
        trackBannerAction("Application setting", "Configure Apps Notifications",
                "Android Notification Settings", "", "", "", true, true);
    }

    public void reportPluginOpenWithExtra(String tab, String name) {
        trackBannerAction("Plugin actions", "Open", tab, name, "", "", true, true);
    }

    public void reportSearch(String tab) {
        trackBannerAction("Slide settings", "Search", tab, "", "", "", true, true);
    }

    public void reportTyping(String tab, String tabAction, String typed) {
        trackBannerAction("Plugin actions", "Typing", tab, tabAction, typed, "", true, true);
    }

    public void reportPluginSearch(String tab, String tabAction, String action, String name) {
        trackBannerAction("Plugin actions", "Search", tab, tabAction, action, name, true, true);
    }

    /**
     * Stores and sends a generic event: category, action and label, with an optional extra.
     */
    public void sendEvent(String category, String action, String label) {
        // The omitted extra becomes an empty bannerName field.
        sendEvent(category, action, label, "");
    }

    public void sendEvent(String category, String action, String label, String extra) {
        // category, action, label and extra fill the first four fields in that order; action and
        // error stay empty.
        trackBannerAction(category, action, label, extra, "", "", true, true);
    }

    public void reportAppSetting(String tabName, String tabAction, String action, String name) {
        // tabName is the label, and the other three values fill category, bannerName and action.
        trackBannerAction("Application setting", tabName, tabAction, action, name, "", true, true);
    }

    public void reportLanguageChange(String language, String locale) {
        // The category field is empty; language goes to bannerName and locale to action.
        trackBannerAction("Application setting", changeLanguageAction, "", language, locale, "", true, true);
    }

    public void reportPermission(String permission, boolean isAllowed, boolean isSDK, String oldVersion) {
        // isSDK becomes 1 or 0 in bannerName, and oldVersion goes to action.
        trackBannerAction("Application setting", isAllowed ? "Allow permission" : "Deny permission",
                permission, isSDK?"1":"0", oldVersion, "",
                true, true);
    }

    public void reportConnectionDate() {
        // Stored without the immediate-send flag, as are the next three reporters.
        trackBannerAction("Application setting", "connection_date", "", "", "", "", true, false);
    }

    public void reportContentBitesSetting(String step, String status) {
        trackBannerAction("Application setting", "Content bites setting", step, status, "", "", true, false);
    }

    public void reportAppSettingsEvent(String tabAction, String button) {
        trackBannerAction("Application setting", tabAction, button, "", "", "", true, false);
    }

    public void reportStartDialogDisabled(String startDetails, String bannerIndex, String pluginName) {
        trackBannerAction("Application setting", "Disable Start Dialog", startDetails, bannerIndex, pluginName, "", true, false);
    }

    public void reportSearchFinished(String plugin, String tabName, boolean chosen) {
        // chosen is stored as the text true or false.
        trackBannerAction("Plugin actions", "Search Finished", plugin, tabName, Boolean.toString(chosen), "", true, true);
    }

    public void reportSmartRateUs(String reason, String level, String ratingLevel, String isFirstShowing) {
        // String.valueOf on a String level only changes null into the text null.
        trackBannerAction("Application setting", "Smart Rate Us", reason, String.valueOf(level), ratingLevel, isFirstShowing, true, true);
    }

    public void reportStarterGalleryMenuClick(String category, String tab, String error) {
        // Each starter gallery reporter puts the same fixed plugin class name in the category
        // field; callers supply the rest.
        trackBannerAction("Plugin actions", "Menu Click", "com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin", category, tab, error, true, true);
    }

    public void reportStarterGalleryEnable(String category, String tab, boolean isEnabled, String error) {
        trackBannerAction("Plugin actions", isEnabled ? "Enable" : "Disable", "com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin", category, tab, error, true, true);
    }

    public void reportStarterGallerySearch(String category, String tab) {
        trackBannerAction("Plugin actions", "Search", "com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin", category, "Search", tab, true, true);
    }

    public void reportStarterGalleryStart(String tab) {
        // Uses the same Search label as reportStarterGallerySearch; action Start instead of Search
        // tells the two apart.
        trackBannerAction("Plugin actions", "Search", "com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin", "", "Start", tab, true, true);
    }

    public void reportStarterGalleryImpression(String category, String tab) {
        trackBannerAction("Plugin actions", "Impression", "com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin", category, "", tab, true, true);
    }

    public void reportMobitechFallback(String errorType) {
        trackBannerAction("Mobitech actions", "fall_back", errorType, "", "", "", true, true);
    }

    public synchronized void reportMusicWidgetAppearance() {
        trackBannerAction("Date/Time Widgets", "Music Player Widget", "Appearance", "", "", "", true, true);
    }

    public void reportQuestionnaireImpression(String url) {
        trackBannerAction("Questionnaire_actions", "Impression", url, "", "", "", true, true);
    }

    public void reportQuestionnaireClick(String url, String clickedTime) {
        trackBannerAction("Questionnaire_actions", "Click", url, clickedTime, "", "", true, true);
    }

    public void reportWelcomeImpression(long id) {
        // The id is stored as decimal text.
        trackBannerAction("welcome message actions", "Impression", String.valueOf(id), "", "", "", true, true);
    }

    public void reportWelcomeClick(String url) {
        trackBannerAction("welcome message actions", "Click", url, "", "", "", true, true);
    }

    /**
     * Describes the root cause of an exception.
     *
     * @param throwable
     * @return the root cause as a string, at most 300 characters long
     */
    @NonNull
    public static String getRootCauseMessage(@NonNull Exception throwable) {
        // Unlike findRootCause, this accepts no null: a null argument throws NullPointerException
        // at the first getCause call.
        Throwable rootCause = throwable;
        while(rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        String withNoCause = String.valueOf(rootCause);
        // A 450-character description keeps its first 300 characters; the result is not
        // URL-encoded.
        return withNoCause.substring(0, Math.min(300, withNoCause.length()));

    }

    public EventBuilder createEventBuilder() {
        // Each call returns a new builder, so builders never share parameter values.
        return new EventBuilder();
    }

    public class PluginActionReporter {

        public void reportPluginAction(String uniqueAction, String productType,
                                       String productName, String productDetails, String error) {
            // Only productDetails is URL-encoded, and the record is stored without the
            // immediate-send flag.
            trackBannerAction("Plugin actions", uniqueAction, productType, productName,
                    urlEncode(productDetails), error, true, false);
        }
    }

    public class EmptyReporter {
    }

    /**
     * This interface declares callbacks that might be invoked from the Notification SDK library.
     */
    public interface SdkCallback
    {
        /**
         * Is called when a notification is clicked.
         */
        void reportClick(String noticeType,
                         String priorityInfoStr,
                         int currentImpressionsCounter,
                         int maxNotifications,
                         String displayString,
                         Session.PriorityInfo priorityInfo,
                         int currentNotificationsCounter,
                         int maxNotifications2);

        /**
         * throwable may be null; the implementation in this class reduces it to its root cause
         * before storing.
         */
        void reportRetrievalError(String notificationType, String notificationName, String error,
                String requestBody, @Nullable Throwable throwable);

        void reportPlan(int currentPlanCount, int maxPlanCount, int totalEligible);

        void reportClear(String noticeType,
                         String priorityInfoStr,
                         int currentImpressionsCounter,
                         int maxNotifications,
                         String displayString,
                         Session.PriorityInfo priorityInfo,
                         int currentNotificationsCounter,
                         int maxNotifications2);

        void reportImpression(String noticeType,
                              String priorityInfoStr,
                              int currentImpressionsCounter,
                              int maxNotifications,
                              String displayString,
                              Session.PriorityInfo priorityInfo,
                              int currentNotificationsCounter,
                              int maxNotifications2);

        void reportDisplayError(String notificationType, String notificationName, String error,
                String requestBody);
    }

    /**
     * Builds one Lockscreen actions record from a label and four parameters; values never set keep
     * the defaults below.
     */
    public class EventBuilder {
        /**
         * The label used when setEventName is never called.
         */
        private String eventName = "Screen Turned ON";
        private String firstParam = "";
        private String secondParam = "";
        private String thirdParam = "";
        private String fourthParam = "";

        private EventBuilder() {
        }

        /**
         * String.valueOf turns a null argument into the text null, not an empty field; the other
         * setters behave the same way.
         */
        public void setEventName(Object name) {
            eventName = String.valueOf(name);
        }

        public void setFirstParam(Object param) {
            firstParam = String.valueOf(param);
        }

        public void setSecondParam(Object param) {
            secondParam = String.valueOf(param);
        }

        public void setThirdParam(Object param) {
            thirdParam = String.valueOf(param);
        }

        public void setFourthParam(Object param) {
            fourthParam = String.valueOf(param);
        }

        public void send() {
            // Encodes the four parameters at send time. send may be called repeatedly, since
            // values persist between calls, and records are stored without the immediate-send
            // flag.
            trackBannerAction("Lockscreen actions", eventName, urlEncode(firstParam),
                    urlEncode(secondParam), urlEncode(thirdParam), urlEncode(fourthParam), true, false);
        }
    }
}
