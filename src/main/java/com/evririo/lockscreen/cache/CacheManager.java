/*
 * Builds four typed settings objects from the application context and a resource registry. It then
 * exposes those settings again through small feature groups. Most groups store the very Resource
 * instances held in fields of the typed objects, so a value read or written through a group is the
 * same one the typed object holds. A few groups keep the whole settings object instead and ask it
 * at call time. PlayServices queries Google Play Services directly with the stored application
 * context. All of this wiring happens in the constructor.
 */
package com.evririo.lockscreen.cache;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.preference.OnOffAskPersistentResource;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Supplier;

public class CacheManager {

    /**
     * Boolean-valued settings. They are built first in the constructor because the supplier given
     * to bitmapCache and most of the groups read from this object.
     */
    public final BooleanSettings settingsCache;

    /**
     * String-valued settings. They are the source of the string resources in the groups and of the
     * resources wrapped by both BaseUrl fields.
     */
    public final StringSettings iconCache;

    /**
     * Integer-valued settings. They are constructed with a supplier that reads
     * isBluOrPreloadEnabled from settingsCache when get() is called, not when the supplier is
     * created.
     */
    public final IntegerSettings bitmapCache;

    /**
     * Built from the same application context and registry as the other three typed settings.
     */
    public final GcmSettings textCache;

    /*
     * The names the callers read: the typed settings above, and groups of them by feature. Each
     * group member is the setting of the same meaning in the typed settings.
     */
    public final BooleanSettings booleanSettings;
    /**
     * Holds the same object as bitmapCache, so both names reach identical resources. In the same
     * way, booleanSettings holds the same object as settingsCache.
     */
    public final IntegerSettings integerSettings;
    public final InstalledApps installedAppsSettings;
    public final Reporting reporting;
    public final Publisher publisher;
    public final Statistics statistics;
    public final Network networkSettings;
    public final NativeSecurity nativeSecurity;
    public final PlayServices playServices;
    public final Preferences preferences;
    public final PreloadTheme preloadTheme;
    public final Fonts fontSettings;
    public final Colors colors;
    public final ColorPreferences colorPreferences;
    public final Animation animationPreferences;
    public final UiPreferences uiPreferences;
    public final NotificationSettings notificationSettings;
    public final CustomizationSettings customizationSettings;
    public final Flags flags;
    public final ServiceIds serviceIds;
    public final AdmobConfig admobConfig;
    public final AdSettings adSettings;
    public final Setters setters;
    public final Proximity proximitySettings;
    public final PluginSettings pluginSettings;
    /**
     * Wraps the starter gallery endpoint resource taken straight from iconCache. magazineSettings
     * below uses the same BaseUrl type for the sandboxed magazine URL resource.
     */
    public final BaseUrl startServer;
    public final BaseUrl magazineSettings;
    public final SecuritySettings securitySettings;
    public final DismissSettings dismissSettings;
    public final LockerSettings lockerSettings;
    public final MusicSettings musicSettings;
    public final WidgetSettings widgetSettings;
    public final SpecialConfig specialConfig;
    public final WebViewSettings webViewSettings;
    public final FeatureSettings featureSettings;

    /**
     * Constructor.
     *
     * @param context
     *            a context; its application context is used
     * @param resourceRegistry
     *            the resource registry
     */
    public CacheManager(@NonNull final Context context, final ResourceRegistry resourceRegistry) {
        // A null span is taken here and marked done once every field has been assigned, so it
        // brackets the whole construction.
        final Span span = Span.getNullSpan();
        // Only the application context is passed on, so the settings and PlayServices do not keep
        // a reference to a shorter-lived context such as an activity.
        final Context appContext = context.getApplicationContext();

        settingsCache = new BooleanSettings(appContext, resourceRegistry);
        iconCache = new StringSettings(appContext, resourceRegistry);
        // The anonymous supplier reads the settingsCache field when get() is called. settingsCache
        // is assigned on the line above, so it is already non-null even if IntegerSettings calls
        // get() inside its own constructor.
        bitmapCache = new IntegerSettings(
                appContext,
                SingleUseSupplier.<Boolean> of(new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return settingsCache.isBluOrPreloadEnabled();
                    }
                }), resourceRegistry);
        textCache = new GcmSettings(appContext, resourceRegistry);

        // The aliases and groups must come after the four typed settings, because every group
        // constructor dereferences a settings object. A group built before its source would
        // receive null and throw a NullPointerException on its first field access.
        booleanSettings = settingsCache;
        integerSettings = bitmapCache;
        installedAppsSettings = new InstalledApps(iconCache);
        reporting = new Reporting(settingsCache, iconCache);
        publisher = new Publisher(iconCache);
        statistics = new Statistics(settingsCache, bitmapCache);
        networkSettings = new Network(iconCache);
        nativeSecurity = new NativeSecurity(settingsCache, bitmapCache);
        // This is the one group built from the context rather than from a settings object.
        playServices = new PlayServices(appContext);
        preferences = new Preferences(settingsCache);
        preloadTheme = new PreloadTheme(settingsCache);
        fontSettings = new Fonts(bitmapCache);
        colors = new Colors(bitmapCache);
        colorPreferences = new ColorPreferences(bitmapCache);
        animationPreferences = new Animation(settingsCache);
        uiPreferences = new UiPreferences(settingsCache);
        notificationSettings = new NotificationSettings(settingsCache);
        customizationSettings = new CustomizationSettings(bitmapCache);
        flags = new Flags(settingsCache);
        serviceIds = new ServiceIds(iconCache);
        admobConfig = new AdmobConfig(iconCache);
        adSettings = new AdSettings(iconCache);
        setters = new Setters(settingsCache);
        proximitySettings = new Proximity(settingsCache);
        pluginSettings = new PluginSettings(settingsCache);
        // Both BaseUrl instances take a single resource directly from a field of iconCache rather
        // than through a group.
        startServer = new BaseUrl(iconCache.starterGalleryEndpoint);
        magazineSettings = new BaseUrl(iconCache.sandboxedMagazineUrl);
        securitySettings = new SecuritySettings(settingsCache);
        dismissSettings = new DismissSettings(settingsCache);
        lockerSettings = new LockerSettings(settingsCache);
        musicSettings = new MusicSettings(settingsCache);
        widgetSettings = new WidgetSettings(settingsCache);
        specialConfig = new SpecialConfig(bitmapCache);
        webViewSettings = new WebViewSettings(settingsCache);
        featureSettings = new FeatureSettings(settingsCache);

        span.done();
    }

    /**
     * Pairs the installed-apps on/off/ask resource with the installedAppsEncryptPassword resource,
     * both taken from the string settings.
     */
    public static final class InstalledApps {
        public final OnOffAskPersistentResource installedAppsState;
        public final Resource<String> encryptionPassword;

        InstalledApps(final StringSettings strings) {
            installedAppsState = strings.installedAppsState;
            encryptionPassword = strings.installedAppsEncryptPassword;
        }
    }

    /**
     * Reporting is the only group here that mixes boolean and string resources. reportUrl refers
     * to the nativeMagazineApiReporting resource.
     */
    public static final class Reporting {
        public final Resource<Boolean> syncEnabled;
        public final Resource<Boolean> locationAllowed;
        public final Resource<String> publisherId;
        public final Resource<String> publisherKey;
        public final Resource<String> reportUrl;

        /**
         * The two booleans and three strings are plain references, so sync and location flags
         * change together with the typed settings they come from.
         */
        Reporting(final BooleanSettings booleans, final StringSettings strings) {
            syncEnabled = booleans.statisticsReporting;
            locationAllowed = booleans.reportLocation;
            publisherId = strings.statisticsPublisherId;
            publisherKey = strings.statisticsActivationKey;
            reportUrl = strings.nativeMagazineApiReporting;
        }
    }

    public static final class Publisher {
        public final Resource<String> subPublisherId;

        Publisher(final StringSettings strings) {
            subPublisherId = strings.partnerIdAlias;
        }
    }

    /**
     * Combines a boolean from the boolean settings with statisticsDbCacheSize from the integer
     * settings.
     */
    public static final class Statistics {
        public final Resource<Boolean> networkReportingEnabled;
        public final Resource<Integer> cacheLimit;

        Statistics(final BooleanSettings booleans, final IntegerSettings integers) {
            networkReportingEnabled = booleans.isNetworkStateReportingEnabled;
            cacheLimit = integers.statisticsDbCacheSize;
        }
    }

    public static final class Network {
        public final Resource<String> pingAddress;

        Network(final StringSettings strings) {
            pingAddress = strings.networkCheckAddress;
        }
    }

    /**
     * Combines newLoadingAnimation from the boolean settings with nativeSecurityAfterSeconds from
     * the integer settings.
     */
    public static final class NativeSecurity {
        public final Resource<Boolean> newAnimation;
        public final Resource<Integer> afterSeconds;

        NativeSecurity(final BooleanSettings booleans, final IntegerSettings integers) {
            newAnimation = booleans.newLoadingAnimation;
            afterSeconds = integers.nativeSecurityAfterSeconds;
        }
    }

    /**
     * Keeps the application context and queries availability on every call instead of caching a
     * result. A later install, update or disable of Play Services is therefore seen by the next
     * call.
     */
    public static final class PlayServices {
        private final Context context;

        PlayServices(final Context context) {
            this.context = context;
        }

        /**
         * @return true when Google Play Services are installed and usable on this device
         */
        public boolean isAvailable() {
            // Any status other than ConnectionResult.SUCCESS, such as missing, disabled or needing
            // an update, yields false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS;
        }
    }

    public static final class Preferences {
        public final Resource<Boolean> configFlag;

        Preferences(final BooleanSettings booleans) {
            configFlag = booleans.configFlag;
        }
    }

    /**
     * Keeps the whole boolean settings object and asks it at each call. This gives the same
     * isBluOrPreloadEnabled check that the integer settings' supplier performs.
     */
    public static final class PreloadTheme {
        private final BooleanSettings booleans;

        PreloadTheme(final BooleanSettings booleans) {
            this.booleans = booleans;
        }

        public boolean isEnabled() {
            return booleans.isBluOrPreloadEnabled();
        }
    }

    /**
     * Delegates to the integer settings at each call, so callers get the values computed at that
     * moment rather than at construction.
     */
    public static final class Fonts {
        private final IntegerSettings integers;

        Fonts(final IntegerSettings integers) {
            this.integers = integers;
        }

        public int getWhitneyPreloadValue() {
            return integers.getWhitneyValue();
        }

        public int getProximaNovaPreloadValue() {
            return integers.getProximaNovaValue();
        }
    }

    /**
     * Three colour resources from the integer settings. The top and bottom line colours refer to
     * the two horizontal slider separator resources.
     */
    public static final class Colors {
        public final Resource<Integer> topLineColor;
        public final Resource<Integer> bottomLineColor;
        /** The navigation bar (soft buttons) colour. */
        public final Resource<Integer> fillAccentColor;

        Colors(final IntegerSettings integers) {
            topLineColor = integers.slideHorizontalSeparatorTop;
            bottomLineColor = integers.sliderHorizontalSeparatorBottom;
            fillAccentColor = integers.colorSoftButtonsColor;
        }
    }

    /**
     * Holds only bgHubColor, exposed under the name arrowBackgroundColor.
     */
    public static final class ColorPreferences {
        public final Resource<Integer> arrowBackgroundColor;

        ColorPreferences(final IntegerSettings integers) {
            arrowBackgroundColor = integers.bgHubColor;
        }
    }

    /**
     * fastAnimation reads useFastAnimation. This is a different resource from
     * UiPreferences.animationsEnabled, which reads isStripAnimationEnabled.
     */
    public static final class Animation {
        public final Resource<Boolean> fastAnimation;

        Animation(final BooleanSettings booleans) {
            fastAnimation = booleans.useFastAnimation;
        }
    }

    public static final class UiPreferences {
        public final Resource<Boolean> animationsEnabled;

        UiPreferences(final BooleanSettings booleans) {
            animationsEnabled = booleans.isStripAnimationEnabled;
        }
    }

    /**
     * animateNotifications reads isNotificationAnimationEnabled, a third animation-related
     * boolean, separate from the two above.
     */
    public static final class NotificationSettings {
        public final Resource<Boolean> animateNotifications;

        NotificationSettings(final BooleanSettings booleans) {
            animateNotifications = booleans.isNotificationAnimationEnabled;
        }
    }

    /**
     * Two integer thresholds for bad customization URLs. badUrlPeriodDays reads
     * customizationBadUrlTimePeriodThreshold.
     */
    public static final class CustomizationSettings {
        public final Resource<Integer> badUrlFailuresThreshold;
        public final Resource<Integer> badUrlPeriodDays;

        CustomizationSettings(final IntegerSettings integers) {
            badUrlFailuresThreshold = integers.customizationBadUrlFailuresThreshold;
            badUrlPeriodDays = integers.customizationBadUrlTimePeriodThreshold;
        }
    }

    /**
     * Four boolean resources. The two oneSignal fields read the pushMessagingEnabled and
     * pushMessagingIsLocationAllowed resources.
     */
    public static final class Flags {
        public final Resource<Boolean> installedFromPlay;
        public final Resource<Boolean> oneSignalEnabled;
        public final Resource<Boolean> oneSignalLocationShared;
        public final Resource<Boolean> hideMenuItem;

        Flags(final BooleanSettings booleans) {
            installedFromPlay = booleans.isInstalledFromPlay;
            oneSignalEnabled = booleans.pushMessagingEnabled;
            oneSignalLocationShared = booleans.pushMessagingIsLocationAllowed;
            hideMenuItem = booleans.hideMenuItem;
        }
    }

    /**
     * The OneSignal app id is read from pushMessagingOnesignalAppId in the string settings.
     */
    public static final class ServiceIds {
        public final Resource<String> oneSignalAppId;

        ServiceIds(final StringSettings strings) {
            oneSignalAppId = strings.pushMessagingOnesignalAppId;
        }
    }

    /**
     * AdmobConfig holds the AdMob app id, while AdSettings below holds the banner unit id. Both
     * are string resources from the same settings object.
     */
    public static final class AdmobConfig {
        public final Resource<String> appId;

        AdmobConfig(final StringSettings strings) {
            appId = strings.admobAppId;
        }
    }

    public static final class AdSettings {
        public final Resource<String> adMobUnitId;

        AdSettings(final StringSettings strings) {
            adMobUnitId = strings.admobBannerUnitId;
        }
    }

    /**
     * Pairs two boolean switches from the boolean settings: crashlyticsEnabled and
     * inAppUpgradeEnabled.
     */
    public static final class Setters {
        public final Resource<Boolean> crashlyticsEnabled;
        public final Resource<Boolean> inAppUpgradeEnabled;

        Setters(final BooleanSettings booleans) {
            crashlyticsEnabled = booleans.crashlyticsEnabled;
            inAppUpgradeEnabled = booleans.inAppUpgradeEnabled;
        }
    }

    /**
     * Both proximity booleans come from the boolean settings. enabled and reportingEnabled are
     * separate resources, so reporting can be switched independently of the feature.
     */
    public static final class Proximity {
        public final Resource<Boolean> enabled;
        public final Resource<Boolean> reportingEnabled;

        Proximity(final BooleanSettings booleans) {
            enabled = booleans.proximityEnabled;
            reportingEnabled = booleans.proximityReportingEnabled;
        }
    }

    /**
     * galleryAllowedByDefault reads galleryPluginEnabledByDefault. starterGalleryPermanent reads
     * the resource of the same name.
     */
    public static final class PluginSettings {
        public final Resource<Boolean> galleryAllowedByDefault;
        public final Resource<Boolean> starterGalleryPermanent;

        PluginSettings(final BooleanSettings booleans) {
            galleryAllowedByDefault = booleans.galleryPluginEnabledByDefault;
            starterGalleryPermanent = booleans.starterGalleryPermanent;
        }
    }

    /**
     * Holds exactly one string resource. It is used for two different URLs, startServer and
     * magazineSettings.
     */
    public static final class BaseUrl {
        public final Resource<String> baseUrl;

        BaseUrl(final Resource<String> baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    /**
     * fingerprintSecurity reads syncNativeFingerprint. respectNativeLock reads
     * securityBeforeInterstitial.
     */
    public static final class SecuritySettings {
        public final Resource<Boolean> fingerprintSecurity;
        /** Whether the native lock is respected before an interstitial is shown. */
        public final Resource<Boolean> respectNativeLock;

        SecuritySettings(final BooleanSettings booleans) {
            fingerprintSecurity = booleans.syncNativeFingerprint;
            respectNativeLock = booleans.securityBeforeInterstitial;
        }
    }

    /**
     * enabled reads splashDismissEnabled from the boolean settings.
     */
    public static final class DismissSettings {
        public final Resource<Boolean> enabled;

        DismissSettings(final BooleanSettings booleans) {
            enabled = booleans.splashDismissEnabled;
        }
    }

    /**
     * lockerEnabled is private and reachable only through isLockerEnabled, so users of this group
     * can read it but not write it. cameraGesture stays public.
     */
    public static final class LockerSettings {
        public final Resource<Boolean> cameraGesture;
        private final Resource<Boolean> lockerEnabled;

        LockerSettings(final BooleanSettings booleans) {
            cameraGesture = booleans.enableCameraPowerGestureHandling;
            lockerEnabled = booleans.lockerEnabled;
        }

        public boolean isLockerEnabled() {
            // Unboxes the resource's Boolean. A null value here would throw a
            // NullPointerException.
            return lockerEnabled.get();
        }
    }

    public static final class MusicSettings {
        /** Whether FLAC files are listed too. */
        public final Resource<Boolean> showAllMedia;

        MusicSettings(final BooleanSettings booleans) {
            // The field name showAllMedia maps to enableFlacMediaFiles.
            showAllMedia = booleans.enableFlacMediaFiles;
        }
    }

    public static final class WidgetSettings {
        /** Whether the alarm widget is offered. */
        public final Resource<Boolean> musicWidgetEnabled;

        WidgetSettings(final BooleanSettings booleans) {
            // The field name musicWidgetEnabled maps to enableAlarmWidgetFunctionality.
            musicWidgetEnabled = booleans.enableAlarmWidgetFunctionality;
        }
    }

    public static final class SpecialConfig {
        /** How long a closed starter's content stays drawn, in milliseconds. */
        public final Resource<Integer> starterCloseTimeoutMillis;

        SpecialConfig(final IntegerSettings integers) {
            // Refers to the integer resource of the same name in the integer settings.
            starterCloseTimeoutMillis = integers.starterCloseTimeoutMillis;
        }
    }

    public static final class WebViewSettings {
        /** Whether a new window (pop-up) is redirected to the browser. */
        public final Resource<Boolean> allowPopups;

        WebViewSettings(final BooleanSettings booleans) {
            allowPopups = booleans.newWindowUseExternalBrowser;
        }
    }

    public static final class FeatureSettings {
        /** Whether a magazine page's new window is redirected to the browser. */
        public final Resource<Boolean> magazineSetting;

        FeatureSettings(final BooleanSettings booleans) {
            // Reads the same newWindowUseExternalBrowser resource as WebViewSettings.allowPopups,
            // so a change through either group is seen by both.
            magazineSetting = booleans.newWindowUseExternalBrowser;
        }
    }
}
