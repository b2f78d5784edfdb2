/*
 * Static helpers for a lockscreen app: they build and start Intents for the app store, store web
 * pages and an in-app web view, read preference flags, and query the package manager, telephony,
 * power and locale services. Store intents follow one path. A string preference, with a resource
 * default, chooses between the Play store and configured web URLs. Web URLs are then extended by
 * the append methods, which build the query string by plain concatenation and expect each earlier
 * step to leave a trailing "&". Static state shared across calls includes the forceGoogleMarket
 * flag and one SimpleDateFormat. Many methods that can fail catch and log the exception, then
 * return null or false or do nothing instead of throwing.
 */
package com.evririo.lockscreen.utils;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.appservices.LocationProvider;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssFeedCache;
import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.theme.ThemeIdentity2;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.appinfo.AppInfo;
import com.crashlytics.android.Crashlytics;
import com.brilerex.plugin.MainWebViewActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Utilities for application
 *
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    /**
     * One formatter is shared by every formatDate call. Locale.US keeps the digits and zone offset
     * (for example "+0100") in ASCII whatever the device locale is.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ", Locale.US);
    /**
     * Read by buildMarketIntent in addition to its own parameter. getForcedMarketIntent sets this
     * flag only for the length of one build and then clears it.
     */
    private static boolean forceGoogleMarket = false;

    /**
     * Reads the enable-lockscreen switch from the default shared preferences. A key that was never
     * written reads as false.
     */
    public static boolean isLockscreenEnabled(final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(context.getString(R.string.setting_enable_lockscreen_pref_key), false);
    }

    /**
     *To save performed upgrade action, e.g. preloading of plugins/themes
     */
    public static String preloadedResourcesSavedKey = "preloadedResourcesSaved";

    /**
     * Issues start activity command to get {@link Intent} for Googel-Market
     */
    public static void openMarket(final Context context, String packageName) {
        // Goes through startIntentSafely, so a missing store or browser is logged and reported
        // instead of crashing the caller.
        final Intent intent = getMarketIntent2(context, packageName);
        startIntentSafely(context, intent);
    }


    /**
     * Issues start activity command to get {@link Intent} for RateURL
     */
    public static void openRateUrl(final Context context, String packageName) {
        // A "rate_url" preference overrides the URL from the string resource. Once that preference
        // is set, even to an empty string, the resource is not used.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String url = sp.getString("rate_url", context.getResources().getString(R.string.rate_url));
        if (!TextUtils.isEmpty(url)) {
            Uri uriToAppMarket = Uri.parse(url);
            // A non-empty URL that parses with no scheme, such as "foo", leads to no action at
            // all. Only an empty URL falls back to the market.
            if (uriToAppMarket.getScheme() != null) {
                Intent browserRequest = new Intent(Intent.ACTION_VIEW, uriToAppMarket);
                browserRequest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Boolean.valueOf(String) is true only for "true" in any letter case. Any other
                // stored text, including "1" or "yes", keeps the external browser.
                Boolean useInAppBrowser = Boolean.valueOf(sp.getString("marketUseInAppBrowser", context.getResources().getString(R.string.config_customization_MARKET_USE_IN_APP_BROWSER)));
                if (useInAppBrowser) {
                    browserRequest.setClass(context, MainWebViewActivity.class);
                }

                AppUtils.startIntentSafely(context, browserRequest);
            }
        } else {
            // With no rate URL, this opens the store page for packageName through the same path
            // that openMarket uses.
            AppUtils.openMarket(context,packageName);
        }
    }

    /**
     * logs the class and method name of the caller's caller.  designed to
     * be called from boolean-primitive-expressions like this:
     *
     * <pre>
     * {@code
     *  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppUtils.logCaller("%s", "foo_bar_baz")
     * }
     * </pre>
     *
     * the idea is to exploit the lazyness of the &&-operator.  the method is
     * not called if the expression isn't fulfilled up until that
     * point.
     *
     * @param formattableString    String.format-like argument
     * @param args                 parameters to the format-string
     * @return                     true (so it can be used inside expressions)
     */
    public static boolean logCaller(String formattableString, Object... args) {
        // The array starts with the runtime's own frames. The index chosen below depends on that
        // depth and on logCaller being called directly.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // A fixed index: if a wrapper method is put between the caller and logCaller, the logged
        // frame moves by one and names the wrong method.
        StackTraceElement traceElement = stackTrace[3];

        // The class name loses everything up to its last dot, so "a.b.Foo" logs as "Foo" and
        // "a.b.Foo$Bar" logs as "Foo$Bar".
        Logger.d(traceElement.getClassName().replaceFirst("^.*\\.", ""),
                    traceElement.getMethodName() + " => " +
                    String.format(formattableString, args));

        // The result is always true, so "cond && logCaller(...)" keeps the value of cond and logs
        // only when cond holds.
        return true;
    }

 /**
  * Reads the raw default_json resource into one byte array and decodes it with the platform
  * default charset. Any IOException is rethrown unchecked, so callers get no checked exception to
  * handle.
  */
 public static String loadDefaultJson(Context context) {
        try {
            InputStream is = context.getResources().openRawResource(R.raw.default_json);
            // The buffer size is taken from available() before the single read call fills it.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String str = new String(buffer);
            return str;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Returns the same intent that getMarketIntent2 would build, except that the Play store path
     * is taken when useGoogleMarket is true, whatever the preference says.
     */
    public static Intent getForcedMarketIntent(final Context context, String packageName, boolean useGoogleMarket) {
        Logger.d(TAG, "getMarketIntent() - create new intent for package - " + packageName);

        // The static flag is set and then cleared around exactly one build. Clearing it afterwards
        // keeps later getMarketIntent2 calls following the preference again.
        forceGoogleMarket = useGoogleMarket;
        Intent intent = getMarketIntent2(context, packageName);
        forceGoogleMarket = false;

        return intent;
    }

    /**
     * Create Intent for Opening the market.
     *
     * @param context Ctx instance.
     * @param packageName Package name of theme/plugin to open.
     */
    public static Intent getMarketIntent2(final Context context, String packageName) {

        // Passes false, so only the preference or the static forceGoogleMarket flag can force the
        // Play store path here.
        return buildMarketIntent(context, packageName, false);
    }

    /**
     * Either flag forces the store path. Otherwise the "marketUseGoogle" preference decides. The
     * result is never started here; callers start it themselves.
     */
    public static Intent buildMarketIntent(final Context context, String packageName, boolean forceGoogleMarket) {

        Intent intent = null;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String browserThemeUri = null;
        // String preference parsed with Boolean.valueOf: "true" in any case picks the Play store,
        // and anything else picks the configured web URLs.
        boolean useGoogleMarket = Boolean.valueOf(sp.getString("marketUseGoogle", context.getResources().getString(R.string.config_customization_MARKET_USE_GOOGLEPLAY)));
        if (AppUtils.forceGoogleMarket || forceGoogleMarket) {
            useGoogleMarket = true;
        }
        try {
            if (useGoogleMarket) {
                Uri uriToAppMarket = Uri.parse("market://details?id=" + packageName);
                intent = new Intent(Intent.ACTION_VIEW, uriToAppMarket);
                // When no installed app resolves a market: URI, the same details page is opened
                // over https in a browser instead.
                if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                    // No market app can handle the intent; use the web store
                    Uri uriToGoogleMarket = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                    intent = new Intent(Intent.ACTION_VIEW, uriToGoogleMarket);
                }
            } else {
                Logger.d(TAG, "packageName= " + packageName);
                // A substring test, so any package whose name contains the theme prefix gets the
                // theme URL. The package name only chooses which URL is used and is not inserted
                // into it.
                if (packageName.contains("com.evririo.lockscreen.theme")) {
                    browserThemeUri = sp.getString("marketThemeUrl", context.getResources().getString(R.string.config_customization_MARKET_SEARCH_URI_FORMAT));
                } else {
                    browserThemeUri = sp.getString("marketPluginsUrl", context.getResources().getString(R.string.config_customization_MARKET_URI));
                }
                Boolean isUseInAppBrowser = Boolean.valueOf(sp.getString("marketUseInAppBrowser", context.getResources().getString(R.string.config_customization_MARKET_USE_IN_APP_BROWSER)));
                // getBrowserIntent may add the common query parameters and, when the in-app
                // browser flag is on, points the intent at the in-app web view.
                intent = getBrowserIntent(browserThemeUri, isUseInAppBrowser, context);
            }
        } catch (Exception ex) {
            // After any exception in the store path, the https details page is used. In the
            // web-URL path nothing is reassigned here.
            if (useGoogleMarket) {
                Uri uriToGoogleMarket = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                intent = new Intent(Intent.ACTION_VIEW, uriToGoogleMarket);
            }
        }
        // setFlags replaces every flag, so the CLEAR_TOP added by getBrowserIntent is dropped and
        // only NEW_TASK remains on the returned intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;

    }

    /**
     * Create Intent for search app in market.
     *
     * @param context Ctx instance.
     * @param packageName Package name of theme/plugin to search for.
     */
    public static Intent getSearchInMarketIntent2(final Context context, final String packageName) {
        // A null prefix means buildMarketUri adds no referrer parameter.
        return buildSearchInMarketIntent(context, packageName, null);
    }

    /**
     * Opens the market's search for the given query.
     */
    public static void searchInPlayStore(@NonNull final Context context, final String query) {
        // The query is put in the place of the package name, so it is both formatted into the
        // search URL and tested against the theme prefix.
        startIntentSafely(context, getSearchInMarketIntent2(context, query));
    }

    /**
     * packageName must be non-null, because contains() is called on it before shouldUseMarket runs
     * its own null checks. The prefix, if non-empty, becomes a "referrer" query parameter.
     */
    public static Intent buildSearchInMarketIntent(final Context context, final String packageName, final String prefix) {

        Intent intent = null;
        Logger.d(TAG, "getSearchInMarketIntent() - id = " + packageName);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useGoogleMarket = Boolean.valueOf(sp.getString("marketUseGoogle", context.getResources().getString(R.string.config_customization_MARKET_USE_GOOGLEPLAY)));
        boolean mainActivity = packageName.contains("com.evririo.lockscreen.theme");
        // Even when the Play store is enabled, the per-category theme or share preferences can
        // switch this search back to the configured web URLs.
        boolean useMarket = shouldUseMarket(context,packageName,useGoogleMarket);
        Logger.d(TAG, "getSearchInMarketIntent() - isTheme = " + mainActivity + " useGoogleMarket = " + useGoogleMarket);

        String browserThemeUri = null;

        try {
            if (useMarket) {
                final String baseGoogleStoreSearchURL = "http://play.google.com/store/search?q=%s&c=apps";
                final String baseGoogleMarketSearchURL = "market://search?q=%s&c=apps";

                final Uri uri = buildMarketUri(baseGoogleMarketSearchURL, packageName, prefix);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // When no app resolves market:, the same query and referrer go to the web search
                // URL over http.
                if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                    intent = new Intent(Intent.ACTION_VIEW, buildMarketUri(baseGoogleStoreSearchURL, packageName, prefix));
                }
            } else {
                if (mainActivity) {
                    browserThemeUri = sp.getString("marketThemeUrl", context.getResources().getString(R.string.config_customization_MARKET_SEARCH_URI_FORMAT));
                } else {
                    browserThemeUri = sp.getString("marketPluginsUrl", context.getResources().getString(R.string.config_customization_MARKET_URI));
                }

                // Here the in-app browser is always used, and the URL gets the common, theme and
                // version parameters when extra parameters are enabled.
                intent = getBrowserThemeIntent(browserThemeUri, true, context);

            }
        } catch (final ActivityNotFoundException ex) {
            // Google Store is not installed
            if (useGoogleMarket) {
                // When the Play store preference is on, this rebuilds the web search URL with the
                // same query and referrer.
                intent = new Intent(Intent.ACTION_VIEW, buildMarketUri("http://play.google.com/store/search?q=%s&c=apps", packageName, prefix));
            }
        }
        return intent;
    }

    /**
     * Returns false whenever useGoogleMarket is false. For exactly two package names, a
     * per-category preference replaces the incoming true. Every other name keeps true.
     */
    public static boolean shouldUseMarket(final Context context, final String packageName, boolean useGoogleMarket){
        if (!useGoogleMarket) {
            return false;
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Exact equality, unlike the contains() tests elsewhere, so a full theme package name such
        // as "...theme.x" does not reach this branch.
        if (packageName!=null&&packageName.equals("com.evririo.lockscreen.theme")) {
            useGoogleMarket = Boolean.valueOf(sp.getString("market_use_themes", context.getResources().getString(R.string.config_customization_THEMES_USE_MARKET_OR_MINISITE)));
        } else if (packageName!=null&&packageName.equals("com.com.evririo.lockscreen.share")) {
            useGoogleMarket = Boolean.valueOf(sp.getString("market_use_share", context.getResources().getString(R.string.config_customization_SHARE_USE_MARKET_OR_MINISITE)));
        }
        return useGoogleMarket;
    }

    private static Uri buildMarketUri(final String baseMarketURL, final String packageName, final String referrer) {
        // The base URL must hold exactly one %s. Characters in packageName are not escaped by
        // String.format before the URI is parsed.
        Uri uri = Uri.parse(String.format(baseMarketURL, packageName));
        // An empty or null referrer leaves the URI as formatted. A non-empty one is appended with
        // Uri.Builder, which encodes it.
        if (!TextUtils.isEmpty(referrer)) {
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.appendQueryParameter("referrer", referrer);
            uri = uriBuilder.build();
        }
        return uri;
    }

    /**
     * Private, so no outside code can make an instance. The assert only fires when assertions are
     * enabled at runtime.
     */
    private AppUtils() {
        assert false : "this is uninstantiatable utility class";
    }

    @Nullable
    public static Intent getLaunchIntent(@NonNull Context context, @NonNull String packageName) {
        Intent launchIntent;
        try {
            // Any failure of the lookup is logged and treated as "no launcher", so callers only
            // need to check for null.
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
            Logger.w(TAG, e);
            launchIntent = null;
        }
        if (launchIntent != null) {
            // setFlags, not addFlags, so NEW_TASK replaces any flags that the package manager put
            // on the launch intent.
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return launchIntent;
    }

    /**
     * Creates {@link Intent} for browser (when market not available)
     */
    public static Intent getBrowserIntent(String url, boolean isUseInAppBrowser, Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Same string-boolean convention as the market preferences: only "true", in any letter
        // case, adds the extra parameters.
        Boolean isAppendParametrs = Boolean.valueOf(sp.getString("marketUseExtraParams", ctx.getResources().getString(R.string.config_customization_MARKET_ADD_MORE_PARAMS)));
        if (isAppendParametrs) {
            url = appendCommonParams(ctx, url);
        }
        Logger.d(TAG, "getBrowserIntent uri: " + url);
        Uri uriToBrowser = Uri.parse(url);
        // NEW_TASK lets a non-activity context start it. CLEAR_TOP is later removed by
        // buildMarketIntent's setFlags call on this path.
        Intent intent = new Intent(Intent.ACTION_VIEW, uriToBrowser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The in-app choice keeps the VIEW action and data URI but makes the intent explicit for
        // the web view activity.
        if (isUseInAppBrowser)
        {
            intent.setClass(ctx, MainWebViewActivity.class);
        }
        return intent;
    }

    /**
     * Creates {@link Intent} for browser (when market not available)
     */
    public static Intent getBrowserThemeIntent(String url, boolean isUseInAppBrowser, Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean isAppendParametrs = Boolean.valueOf(sp.getString("marketUseExtraParams", ctx.getResources().getString(R.string.config_customization_MARKET_ADD_MORE_PARAMS)));
        if (isAppendParametrs) {
            // The order matters. appendCommonParams and appendThemeParams each end with "&", so
            // the next step can concatenate "key=value" directly. The version step adds no
            // trailing "&".
            url = appendVersionParams(appendThemeParams(ctx, appendCommonParams(ctx, url)));
        }
        Logger.d(TAG, "getBrowserThemeIntent uri: " + url);
        Uri uriToBrowser = Uri.parse(url);
        // Unlike getBrowserIntent, only NEW_TASK is added here.
        Intent intent = new Intent(Intent.ACTION_VIEW, uriToBrowser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isUseInAppBrowser){
            intent.setClass(ctx, MainWebViewActivity.class);
        }
        return intent;
    }

    /**
     * Appending extra parameters to market websites
     *
     * @return String
     */
    public static String appendCommonParams(Context context, String uri) {

        // Uri.Builder encodes each value added below. The base URI's existing query is kept, and
        // new parameters follow it.
        Uri.Builder builder = Uri.parse(uri).buildUpon();

        // The SIM operator string is the home MCC (3 digits) followed by the MNC (2 or 3 digits).
        String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSimOperator();
        // At least 5 characters are needed, so a null, empty or too-short value adds no mcc or mnc
        // parameter.
        if (imsi != null && imsi.length() > 4) {
            String home_mcc = imsi.substring(0, 3);
            if (!TextUtils.isEmpty(home_mcc)) {
                builder.appendQueryParameter("home_mcc", home_mcc);
            }
            // Example: "310260" gives mnc "260", and "26201" (length 5) gives "01". The check
            // below tests the mcc, so the mnc is added whenever the mcc was non-empty.
            String home_mnc = (imsi.length() > 5) ? imsi.substring(3, 6).replace(",", "") :
                    imsi.substring(3);
            if (!TextUtils.isEmpty(home_mcc)) {
                builder.appendQueryParameter("home_mnc", home_mnc);
            }
        }

        // An empty or null preload partner is sent as "all". The partner id is appended exactly as
        // the app services return it.
        String mOperator = Application.getInstance().getAppServices().getPreloadPartner();
        builder.appendQueryParameter("preload_partner", TextUtils.isEmpty(mOperator) ? "all" : mOperator);
        builder.appendQueryParameter("partner_id", Application.getInstance().getAppServices().getPartnerId());
        // The last known location is added only when one exists, with longitude written before
        // latitude.
        Location localtn = LocationProvider.getInstance().getLastLocation();
        if (localtn != null) {
            double latitude = localtn.getLatitude();
            builder.appendQueryParameter("coordinates_longitude", String.valueOf(localtn.getLongitude()));
            builder.appendQueryParameter("coordinates_latitude", String.valueOf(latitude));
        }
        // Locale.toString gives forms such as "en_US".
        builder.appendQueryParameter("locale", Locale.getDefault().toString());

        uri = builder.build().toString();
        // The trailing "&" lets appendPluginNames, appendVersionParams and appendThemeParams add
        // "key=value" with no separator of their own.
        uri += "&";
        return uri;
    }

    /**
     * Appending info about installed plugins
     *
     * @return String
     */

    public static String appendPluginNames(String uri) {
        // An empty input returns "" rather than a bare parameter. A non-empty uri should already
        // end with "&" or "?", because nothing is inserted before the key.
        if (TextUtils.isEmpty(uri))
            return "";

        // The plugin status text is appended exactly as the plugins controller builds it, with no
        // URL encoding.
        return uri + "plugin_installed_names=" + PluginsController.getDefaultInstance().buildPluginStatusString();
    }

    /**
     * Appending app and product version
     *
     * @return String
     */
    public static String appendVersionParams(String uri) {
        // Like appendPluginNames, this returns "" for empty input and expects uri to end with a
        // separator.
        if (TextUtils.isEmpty(uri))
            return "";

        // Values come from the application singleton, not from a caller context, so this works
        // without one.
        Context ctx = Application.getInstance();
        final AppInfo appInfo = Application.getInstance().getAppInfo();
        // Example: a uri ending in "&" gains "version_name=N&version_code=C&type=T". No "&"
        // follows, so this step must come last in a chain.
        uri = new StringBuilder(uri)
                .append("version_name=")
                .append(appInfo.getVersionName())
                .append("&version_code=")
                .append(appInfo.getVersionCode())
                .append("&type=")
                .append(ctx.getString(R.string.product_type)).toString();
        return uri;
    }

    /**
     * Appending info about active rss feeds
     *
     * @return String
     */
    public static String appendRssFeeds(Context context, String uri){
        // Unlike the version and theme steps, this adds its own leading "&" before the key.
        if (TextUtils.isEmpty(uri))
            return "";
        StringBuilder builder = new StringBuilder(uri);
        builder.append("&rss_feeds=");
        // A new cache is built for each call, with -1 as its second argument, and every feed in it
        // is scanned.
        List<RssFeed> data = new RssFeedCache(context, -1).getFeeds();
        boolean hasItems = false;

        Iterator<RssFeed> iterator = data.iterator();
        while(iterator.hasNext()){
           RssFeed feed = iterator.next();
            // Only active feeds are listed, so the first flag digit written below is always "1".
            if (feed.isActive()) {
                // Each entry is the package name, "_", then three digits for active, visible and
                // enabled in settings. For example "pkg_101" is an active feed that is hidden but
                // enabled.
                builder.append(feed.getPackageName()).append("_").append(feed.isActive() ? "1" : "0");
                builder.append(feed.isVisible() ? "1" : "0");
                builder.append(feed.isEnabledInSettings() ? "1" : "0");
                builder.append(",");
                hasItems = true;
            }
        }
        // deleting last comma
        if (hasItems){
            // Removes the trailing comma only if at least one entry was written. With no match the
            // value after "rss_feeds=" stays empty.
            builder.replace(builder.length()-1, builder.length(), "");
        }
        return builder.toString();
    }

    /**
     * Appending info about active theme, installed themes
     *
     * @return String
     */
    public static String appendThemeParams(Context context, String uri) {
        // Returns "" for empty input. Otherwise the uri should already end with "&", since
        // "active_theme=" follows it directly.
        if (TextUtils.isEmpty(uri))
            return "";
        StringBuilder builder = new StringBuilder(uri);
        ThemeManager themeManager = Application.getInstance().getThemeManager();
        // getCurrentTheme must not return null, because its package name and version are read next
        // with no check.
        Theme2 activeTheme = themeManager.getCurrentTheme();
        builder.append("active_theme=");
        // Example: an active theme "p" with version 3 adds "active_theme=p_3".
        builder.append(activeTheme.getPackageName()).append("_").append(activeTheme.getVersion());
        builder.append("&theme_installed_names=");
        List<? extends ThemeIdentity2> all = themeManager.getInstalledThemes();
        Iterator<? extends ThemeIdentity2> iterator = all.iterator();
        while (iterator.hasNext()) {
            ThemeIdentity2 theme = iterator.next();
            builder.append(theme.getPackageName()).append("_")
                    .append(theme.getVersion() == null ? "" : theme.getVersion());
            builder.append(",");
        }
        // deleting last comma
        if (all.size() > 0) {
            // Drops the last comma only when at least one installed theme was written. An empty
            // list leaves "theme_installed_names=" with no value.
            builder.replace(builder.length()-1, builder.length(), "");
        }
        // The trailing "&" lets appendVersionParams follow directly in getBrowserThemeIntent.
        return builder.toString()+"&";
    }

    /**
     * Appending info about the feeds placed in the given plugin
     *
     * @param place placement of the feeds to include
     * @return String
     */
    public static String appendFeedsInPlugin(Context context, String uri, int place){
        // Same entry format as appendRssFeeds, but it selects feeds by placement instead of by the
        // active flag, so inactive feeds appear here with a leading "0" digit.
        if (TextUtils.isEmpty(uri))
            return "";
        StringBuilder builder = new StringBuilder(uri);
        builder.append("&feeds_in_plugin=");
        boolean hasItems = false;
        List<RssFeed> data = new RssFeedCache(context, -1).getFeeds();
        for(RssFeed feed : data){
            // Only an exact match of getPlace() with place is included, and no match leaves the
            // value empty.
            if ( feed.getPlace() == place ) {
                builder.append(feed.getPackageName()).append("_").append(feed.isActive() ? "1" : "0");
                builder.append(feed.isVisible() ? "1" : "0");
                builder.append(feed.isEnabledInSettings() ? "1" : "0");
                builder.append(",");
                hasItems = true;
            }
        }
        // deleting last comma
        if (hasItems){
            // Trims the last comma only if an entry was written.
            builder.replace(builder.length()-1, builder.length(), "");
        }
        return builder.toString();
    }

    /**
     * True only on the thread that owns the main looper.
     */
    public static boolean isMainThread(){
        return Thread.currentThread().equals( Looper.getMainLooper().getThread() );
    }

    /**
     * Reads the config flag preference through the application's settings object.
     */
    @Deprecated
    public static boolean isConfigFlagEnabled() {
        return Application.getInstance().getSettings().preferences.configFlag.get();
    }


    /**
     * The argument named category is applied with setPackage, so it limits results to that package
     * rather than adding an intent category. Null means any package.
     */
    public static List<ResolveInfo> queryActivities(String action, Context context, String category) {
        final Intent baseIntent = new Intent(action, null);
        if (category != null) {
            baseIntent.setPackage(category);
        }
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(baseIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return apps;
    }

    /**
     * A NameNotFoundException is the normal "not installed" answer and gives false.
     */
    public static boolean isPackageInstalled(@NonNull String packageName, @NonNull Context context) {
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if ( packageInfo != null){
            return true;
        } else {
            return false;
        }
    }

    /**Returns true if {@code hint} can be resolved to an activity
     *
     * @param context    context with access to package manager
     */
    public static boolean hasActivityFor(@NonNull Context context, @NonNull Intent hint) {
        // Uses MATCH_DEFAULT_ONLY, so it finds only activities that accept the default category,
        // which is what startActivity can reach.
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(hint, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }


    /**
     * Copies only the direct entries of an asset folder into toPath, and that target directory
     * must already exist. It returns false if listing fails or any single copy fails.
     */
    public static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath)
    {
        boolean rc = true;
        try
        {
            // A regular file or a missing path lists as empty, so nothing is copied and the result
            // stays true.
            String[] files = assetManager.list(fromAssetPath);
            // for regular files it returns empty list
            for (String file : files)
            {
                // The "&=" keeps copying the remaining entries after one fails, but the final
                // result remains false.
                rc &= copyAsset(assetManager, fromAssetPath + File.separator + file, toPath + File.separator + file);
            }
        }
        catch (Exception e)
        {
            Logger.w(TAG, "Failed to copy asset folder " + fromAssetPath);
            rc = false;
        }
        return rc;
    }

    /**
     * Opens one asset and writes it to toPath, replacing any existing file. Both streams are
     * closed in finally whether or not the copy succeeded.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open(fromAssetPath);
            out = new FileOutputStream(toPath);
            copyStream(in, out);
            return true;
        }
        catch (Exception e)
        {
            Logger.w(TAG, "Failed to copy asset " + fromAssetPath);
            return false;
        }
        finally
        {
            // Close errors are only logged and cannot change the result chosen in the try or catch
            // block.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "copyAsset failed to close in stream", e);
                }
            }

            if (out != null)
            {
                try
                {
                    // The flush happens before close, so buffered bytes are written before the
                    // file handle is released.
                    out.flush();
                    out.close();
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "copyAsset failed to close out stream", e);
                }
            }
        }
    }

    /**
     * Copies until end of stream using a 1024-byte buffer and flushes at the end. Neither stream
     * is closed; the caller still owns both.
     */
    public static void copyStream(@NonNull InputStream inputStream, @NonNull OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Only the number of bytes actually read is written. A short last chunk, for example 300
        // bytes, writes exactly 300.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
    }

    /**
     * Returns the GSM cell id as a decimal string. The result is "-1" when the location is not a
     * GsmCellLocation, is null, or reports an unknown cid.
     */
    public static String getCellId() {
        final TelephonyManager telephonyManager = ((TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
        int cellId;
        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            // Masking with 0xffff keeps the low 16 bits. Example: a cid of 0x12345 gives 0x2345 =
            // 9029.
            cellId = (gsmCellLocation.getCid() == -1) ? -1 : (gsmCellLocation.getCid() & 0xffff);
        } else {
            cellId = -1;
        }
        return String.valueOf(cellId);
    }

    public static String getMnc() {
        // Uses the current network operator, not the SIM operator used by appendCommonParams, so
        // on roaming the two can differ.
        String simOperator = ((TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        String mnc = "";
        // Same split as appendCommonParams: fewer than 5 characters gives "", and a 6-character
        // value gives a 3-digit mnc.
        if (simOperator != null && simOperator.length() > 4) {
            mnc = (simOperator.length() > 5) ? simOperator.substring(3, 6).replace(",", "") :
                    simOperator.substring(3);
        }
        return mnc;
    }

    public static String getMcc() {
        final TelephonyManager telephonyManager = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // The first three characters are the MCC. A null or short operator string gives an empty
        // string.
        String customerCc = (telephonyManager.getNetworkOperator() != null && telephonyManager.getNetworkOperator().length() > 4) ?
                telephonyManager.getNetworkOperator().substring(0, 3) : "";
        return customerCc;
    }

    /**
     * True when either of the two Play store package names is installed.
     */
    public static boolean isMarketAvailable(@NonNull Context context) {
        return isPackageInstalled("com.android.vending", context) || isPackageInstalled("com.android.market", context);
    }



    /**
     * The timestamp is read as milliseconds since the epoch and printed in the device's default
     * time zone, with milliseconds and a numeric offset.
     */
    public static String formatDate(final long timeStamp) {
        final Date date = new Date(timeStamp);
        return dateFormat.format(date);
    }


    /**
     * Passes the intent to the KeyguardIntentHandler service, which decides how to start it with
     * respect to the keyguard.
     */
    @Deprecated
    public static void dispatchIntent(@NonNull Context context, @NonNull Intent intent) {
        KeyguardIntentHandler mKeyguardIntentHandler = Application.getInstance().getService(KeyguardIntentHandler.class);
        mKeyguardIntentHandler.startActivityConsideringKeyguard(context, intent);
    }

    /**
     * Asks the KeyguardIntentHandler service to run its unlock intent.
     */
    @Deprecated
    public static void resetService(Context context) {
        KeyguardIntentHandler mKeyguardIntentHandler = Application.getInstance().getService(KeyguardIntentHandler.class);
        mKeyguardIntentHandler.runIntentOnUnlock();
    }

    /**
     * Starts {@code intent} through {@link AppUtils#startActivitySafe(Context, Intent, Bundle)}
     * without options.
     */
    public static void startIntentSafely(@NonNull Context context, @NonNull Intent intent) {
        // Without options, so this is the same as startActivitySafe with a null Bundle.
        startActivitySafe(context, intent, null);
    }

    /**
     * Wrapper for {@link Context#startActivity(Intent, Bundle)} including crash-report in case of error
     */
    public static void startActivitySafe(@NonNull Context context, @NonNull Intent intent, @Nullable Bundle options) {
        // Any exception from startActivity is caught. It is passed to Assert.fail first, then
        // logged and sent to Crashlytics, not rethrown here.
        try {
            context.startActivity(intent, options);
        } catch (Exception e) {
            Assert.fail("startActivitySafe should not usually fail. check this during dev!");
            Logger.e(TAG, "startActivitySafe", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Plain substring checks anywhere in the URL, so a host or path containing any of the four
     * words matches. A null argument throws.
     */
    public static boolean isMagazineUrl(String clickForwardUrl) {
        return clickForwardUrl.contains("contentapi")
                || clickForwardUrl.contains("magazineapp")
                || clickForwardUrl.contains("weblytest")
                || clickForwardUrl.contains("startmagazine");
    }

    /**
     * Reads the native-security preference through the application context. It is false until the
     * preference is set.
     */
    public static boolean isNativeSecurityEnabled() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        return sp.getBoolean(Application.getInstance().getString(R.string.setting_use_native_security_key), false);
    }

    /**
     * Returns the shown dialog, or null when showing throws, so callers must handle null.
     */
    public static AlertDialog showDialogSafe(AlertDialog.Builder builder) {
        AlertDialog dialog = null;
        try {
            dialog = builder.show();
        } catch (Throwable t) {
            //Prevent crash in case window can`t be created
            Logger.i(TAG, "Error: " + t);
        }
        return dialog;
    }

    /**
     * gets fileUri from file; converting to contentUri where applicable
     * @return uri that can safely passed to external package; if permissions are granted
     */
    @NonNull
    public static Uri getFileUri(@NonNull File file, @NonNull Context context) {
        if ( Build.VERSION.SDK_INT >= 24 ) {
            return FileProvider.getUriForFile(context, "com.evririo.lockscreen.go", file );
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Closes {@code closeable}, ignoring any checked exceptions. Does nothing
     * if {@code closeable} is null.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        // Null is ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                // Unchecked exceptions still reach the caller. Only checked ones are swallowed.
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends one copy of the intent to each receiver the package manager reports for it. If there
     * are none, nothing is sent.
     */
    public static void sendBroadcastToReceivers(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> ris = packageManager.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo ri : ris) {
            // Each copy keeps the action, data and extras. Setting a component makes it an
            // explicit broadcast to that one receiver.
            Intent explicitIntent = new Intent(intent);
            ComponentName componentName = new ComponentName(ri.activityInfo.applicationInfo.packageName,
                    ri.activityInfo.name);
            explicitIntent.setComponent(componentName);
            context.sendBroadcast(explicitIntent);
        }
    }

    /**
     * Overlay permission needs a runtime check only from API 23. Below that it counts as granted.
     */
    public static boolean canDrawOverlays() {
        boolean canDrawOverlays;

        // On older versions, permission granted at install is assumed, so this always returns true
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canDrawOverlays = true;
        } else {
            canDrawOverlays = Settings.canDrawOverlays(Application.getInstance());
        }

        return canDrawOverlays;
    }

    /**
     * Returns true only when the service is found in the manifest and its enabled attribute is
     * true. Any lookup failure gives false.
     */
    public static boolean isServiceEnabled(Context context, Class serviceClass) {
        ServiceInfo serviceInfo = null;

        try {
            ComponentName componentName = new ComponentName(context, serviceClass);
            serviceInfo = context.getPackageManager().getServiceInfo(componentName, 0);

            Logger.i(TAG, serviceClass + " service enabled: " + (serviceInfo != null && serviceInfo.isEnabled()));

        } catch (Throwable t) {
            Logger.d(TAG, "isComponentEnabled() - Exception was thrown! " + t);
        }

        // Same as serviceInfo != null && serviceInfo.isEnabled().
        return !(serviceInfo == null || !serviceInfo.isEnabled());
    }

    /**
     * Reports the enabled flag of the app's own ApplicationInfo, which is false if the lookup
     * throws.
     */
    public static boolean isAppEnabled() {
        boolean isEnabled = false;

        try {
            Context context = Application.getInstance();
            isEnabled = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).enabled;
        } catch (Throwable t) {
            Logger.i(TAG, "Start package not found " + t);
        }

        Logger.i(TAG, "Start Enabled? " + isEnabled);

        return isEnabled;
    }

    public static Spanned fromHtml(String html){
        // FROM_HTML_MODE_LEGACY on API 24+ gives the same parsing as the one-argument call on
        // older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    public static Locale getLocale(Configuration config){
        // From API 24 a Configuration holds a locale list, and the first entry is the primary
        // locale.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    public static void setLocale(Configuration config, Locale locale){
        // Configuration.setLocale exists from API 17, so API 16 and below assign the field
        // directly.
        if (Build.VERSION.SDK_INT > 16) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
    }

    /**
     * Sends the PendingIntent with an optional fill-in intent. A cancelled PendingIntent is logged
     * with its code and intent and not rethrown.
     */
    public static void sendPendingIntentSafe(@NonNull  Context context, @NonNull PendingIntent pendingIntent, int code, @Nullable Intent intent) {
        try {
            pendingIntent.send(context, code, intent);
        } catch (PendingIntent.CanceledException e) {
            Logger.e(TAG, String.format(Locale.US, "sendPendingIntentSafe: pendingIntent=[%s] code=%d intent=[%s]", pendingIntent, code, intent), e);
        }
    }

    public static void unregisterReceiverSafe(@NonNull Context context, @Nullable BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                // Lets callers unregister without tracking whether registration happened. Null and
                // unregistered receivers both leave the context unchanged.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException exception) {
                // thrown if the receiver is not registered
                Logger.i(TAG, "unregisterReceiver", exception);
            }
        }
    }

    /**
     * check whether the device is interactive. i.e screen is on.
     *
     * this is different to {@link android.app.KeyguardManager#isKeyguardLocked} as it
     * is not affected by keyguard.
     *
     * @return  true if the device is interactive.
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) Application.getInstance().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive was added in API 20. The older isScreenOn is used below that.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        Logger.log(TAG, "--> Is screen interactive? %b", isScreenOn);
        return isScreenOn;
    }

    public static void launchEmergencyDialer(@NonNull Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        // Targets the phone app's emergency dialer by component name. If that component cannot be
        // started, the generic dialer is opened instead.
        intent.setComponent(ComponentName.unflattenFromString("com.android.phone/.EmergencyDialer"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent, null);
        } catch (Exception e) {
            Logger.e(TAG, "launchEmergencyDialer - falling back to dial", e);

            // The fallback start is not wrapped, so a failure here reaches the caller.
            final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialIntent);
        }
    }

    /**
     * True when at least one activity accepts the speech recognition intent with the default
     * category.
     */
    public static boolean canRecognizeSpeech(@NonNull Context context) {
        return hasActivityFor(context, new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

}
