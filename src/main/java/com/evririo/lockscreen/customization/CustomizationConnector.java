package com.evririo.lockscreen.customization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ads.AdManager;
import com.evririo.lockscreen.agent.UpgradeConsumer;
import com.evririo.lockscreen.customization.handling.ParsingException;
import com.evririo.lockscreen.customization.handling.SetterHandler;
import com.evririo.lockscreen.customization.handling.SetterRegistry;
import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.notifications.NotificationStore;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.LivescreenIntentService;
import com.evririo.lockscreen.plugins.controller.PluginStateApplier;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.dynamic.DynamicPluginAttributes;
import com.evririo.lockscreen.plugins.external.ExternalPluginManager;
import com.evririo.lockscreen.plugins.location.DeviceInfoCollector;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.settings.SmartRateUsSettings;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.statistics.UserActionStore;
import com.evririo.lockscreen.theme.server.RecommendationConsumer;
import com.evririo.lockscreen.userConsent.AppsListSyncer;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.evririo.start.server.recommender.api.RecommenderResponse;
import com.evririo.start.server.recommender.model.AbstractSetter;
import com.evririo.start.server.recommender.model.AdConfiguration;
import com.evririo.start.server.recommender.model.BannerSetter;
import com.evririo.start.server.recommender.model.DrawerData;
import com.evririo.start.server.recommender.model.DrawerSetter;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;
import com.evririo.start.server.recommender.model.ExternalPluginSetter;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.OnOffApp;
import com.evririo.start.server.recommender.model.PersistentConfigurationSetter;
import com.evririo.start.server.recommender.model.RedDotData;
import com.evririo.start.server.recommender.model.StarterUIConfiguration;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.evririo.start.server.recommender.model.UpgradeData;
import com.evririo.lockscreen.utils.suspendMonetization.SuspendMonetizationSetter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the configuration server: posts the device information to the server URL (the
 * "server_url" param, the bundled default until the server sends one), and applies the answer:
 * the environment becomes the params of {@link CustomizationManager}, each recommendation goes to
 * the part of the app that handles its kind.
 * <p>
 * A sync asks {@code <server url>/false} for the environment; when the environment enables
 * recommendations ("recommendations_enabled"), {@link CustomizationService} follows at once with a
 * "second_connection" that asks {@code <server url>/true} for them. The answer may also bring the
 * pages of the web starters ("urls") and their "next article" pages ("nextArticles"), by starter name.
 */
public class CustomizationConnector {

    private static final String TAG = CustomizationConnector.class.getSimpleName();

    public static final String TRIGGER_SECOND_CONNECTION = "second_connection";
    public static final String PARAM_SERVER_URL = "server_url";
    public static final String PARAM_RECOMMENDATIONS_ENABLED = "recommendations_enabled";
    private static final String DATA_TYPE_DRAWER = "DRAWER";
    private static final String DATA_TYPE_SETTINGS_RATE_US = "SMART_RATE_US";
    private static final String DATA_TYPE_NOTIFICATION = "NOTIFICATION";
    private static final String KEY_HOME_MCC = "home_mcc";

    private static CustomizationConnector instance;

    private final Context context;
    private SetterRegistry setterRegistry;

    /**
     * True when the server wants the recommendations fetched by a second connection right after
     * this sync.
     */
    public volatile boolean recommendationsEnabled;

    private CustomizationConnector(Context context) {
        this.context = context;
    }

    public static synchronized CustomizationConnector getInstance(Context context) {
        if (instance == null) {
            instance = new CustomizationConnector(context.getApplicationContext() == null
                    ? context : context.getApplicationContext());
        }
        return instance;
    }

    private CustomizationManager getParams() {
        return (CustomizationManager) CustomizationManager.getInstance(context);
    }

    private static Gson getGson() {
        return GsonStore.getGson();
    }

    // ------------------------------------------------------------------ sync

    /**
     * Runs one sync with the server.
     *
     * @param trigger why the sync runs; "second_connection" fetches the recommendations
     * @return true when the server answered with a valid configuration
     */
    @WorkerThread
    public boolean fetchCustomization(@Nullable String trigger) {
        final boolean withRecommendations = TRIGGER_SECOND_CONNECTION.equals(trigger);
        final String serverUrl = getParams().getString(PARAM_SERVER_URL,
                context.getString(R.string.config_customization_server_url_default_value));
        final String url = Uri.parse(serverUrl).buildUpon()
                .appendPath(String.valueOf(withRecommendations)).build().toString();
        recommendationsEnabled = false;

        final List<NameValuePair> params = new ArrayList<>(IdentityManager.getInstance().getTransportParams());
        addDeviceInfo(params, context);
        AppsListSyncer.syncInstalledApps(params, context);
        // The user actions GA stored since the last successful sync go out with this request.
        final String userActions = UserActionStore.getInstance().getEvents();
        if (!"empty".equals(userActions)) {
            params.add(new KeyValueEntry("user_actions", userActions));
        }
        if (trigger != null) {
            params.add(new KeyValueEntry("trigger", trigger));
        }

        Response response = null;
        try {
            final Request request = buildRequest(url, params);
            Logger.d(TAG, "fetchCustomization: url=" + url + " trigger=" + trigger);
            response = NetworkFactory.getHttpClient().newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                final RecommenderResponse recommenderResponse =
                        getGson().fromJson(response.body().string(), RecommenderResponse.class);
                if (recommenderResponse != null && recommenderResponse.getEnvironment() != null) {
                    applyResponse(recommenderResponse, withRecommendations);
                    new UrlRevertHandler(context).reset();
                    UserActionStore.getInstance().flushEvents();
                    return true;
                }
                Logger.w(TAG, "fetchCustomization: response without environment");
            } else {
                Logger.w(TAG, "fetchCustomization: failed, code=" + response.code());
            }
        } catch (IOException | JsonSyntaxException | IllegalArgumentException e) {
            Logger.w(TAG, "fetchCustomization: failed", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        handleFailure(serverUrl, response);
        return false;
    }

    private Request buildRequest(String url, List<NameValuePair> params) {
        final FormBody.Builder form = new FormBody.Builder();
        for (NameValuePair pair : params) {
            form.add(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
        }
        final Request.Builder builder = new Request.Builder().url(url);
        final RequestBody body = form.build();
        if (Application.getInstance().getSettings().settingsCache.zipRequestsEnabled.get()) {
            builder.header("Content-Encoding", "gzip").post(NetworkFactory.chunkedBody(body));
        } else {
            builder.post(body);
        }
        return builder.build();
    }

    /**
     * @param url the server URL (without the path of the request), which the URL revert compares
     *            with the default one
     */
    private void handleFailure(String url, @Nullable Response response) {
        final UrlFailureHandler[] handlers = {
                new GzipFailureHandler(GA.getInstance(context)),
                new UrlRevertHandler(context)
        };
        for (UrlFailureHandler handler : handlers) {
            if (handler.isResponseAccepted(response) && handler.handleFailure(url, response)) {
                break;
            }
        }
    }

    private void applyResponse(@NonNull RecommenderResponse response, boolean withRecommendations) {
        final Map<String, String> environment = response.getEnvironment();
        getParams().updateParams(environment);
        applySetters(response.getRecommendations(), false);
        if (response.getUrls() != null) {
            WebViewPlugin.setUrls(context, response.getUrls());
        }
        if (response.getNextArticles() != null) {
            WebViewPlugin.setNextArticleUrls(response.getNextArticles());
        }
        recommendationsEnabled = !withRecommendations
                && Boolean.parseBoolean(environment.get(PARAM_RECOMMENDATIONS_ENABLED));
    }

    /**
     * Called when no sync was made: when the stored environment enables recommendations and the
     * app may sync, {@link #recommendationsEnabled} asks for them.
     */
    public void startIfAllowed() {
        recommendationsEnabled = Application.getInstance().getActivationMode().isSynchronizationEnabled()
                && Boolean.parseBoolean(getParams().getString(PARAM_RECOMMENDATIONS_ENABLED, "false"));
    }

    // ------------------------------------------------------------------ setters

    public void processRecommendations(Set<? extends AbstractSetter> recommendations, boolean fromStore) {
        applySetters(recommendations, fromStore);
    }

    /**
     * Hands each setter to the part of the app that handles its kind.
     *
     * @param fromStore true when the setters are replayed from storage and need not be stored again
     */
    @WorkerThread
    public void applySetters(@Nullable Collection<? extends AbstractSetter> setters, boolean fromStore) {
        if (setters == null) {
            return;
        }
        final Bundle pluginStates = new Bundle();
        for (AbstractSetter setter : setters) {
            try {
                if (setter instanceof DrawerSetter) {
                    PluginsController.getDefaultInstance().processRecommendation((DrawerSetter) setter);
                } else if (setter instanceof BannerSetter) {
                    PluginsController.getDefaultInstance().getBannerManagerInstance()
                            .processRecommendation((BannerSetter) setter);
                } else if (setter instanceof OnOffApp) {
                    if (!Application.getInstance().getModuleManager().handleCustomization((OnOffApp) setter)) {
                        pluginStates.putAll(PluginStateApplier.createPluginBundle((OnOffApp) setter));
                    }
                } else if (setter instanceof ThemeSetter) {
                    Application.getInstance().getThemeManager().processRecommendation((ThemeSetter) setter);
                } else if (setter instanceof ExternalPluginSetter) {
                    Application.getInstance().getService(ExternalPluginManager.class).addSetter((ExternalPluginSetter) setter);
                } else if (setter instanceof GeneralSetter) {
                    handleGeneralSetter((GeneralSetter) setter, fromStore);
                }
            } catch (RuntimeException | RecommendationConsumer.ProcessingException e) {
                Logger.w(TAG, "applySetters: failed for " + setter, e);
            }
        }
        if (!pluginStates.isEmpty()) {
            LivescreenIntentService.enqueueWork(new Intent().putExtras(pluginStates));
        }
    }

    private synchronized SetterRegistry getSetterRegistry() {
        if (setterRegistry == null) {
            setterRegistry = SetterRegistry.create(Application.getInstance());
        }
        return setterRegistry;
    }

    private void handleGeneralSetter(@NonNull GeneralSetter setter, boolean fromStore)
            throws RecommendationConsumer.ProcessingException {
        final String dataType = String.valueOf(setter.getDataType());
        final Gson gson = getGson();
        final SetterHandler handler = getSetterRegistry().findHandler(setter);
        if (handler != null) {
            try {
                handler.apply(setter);
            } catch (ParsingException | VerificationException | ExecutionException e) {
                throw new RecommendationConsumer.ProcessingException(e);
            }
        } else if (DATA_TYPE_DRAWER.equals(dataType)) {
            final EnrichedDrawerData data = gson.fromJson(setter.getData(), EnrichedDrawerData.class);
            if (data != null) {
                data.setOriginator(setter);
            }
            if (isDataValid(dataType, data)) {
                handleDynamicSetter(context, data, setter, fromStore);
            }
        } else if (RedDotData.isRedDotData(setter)) {
            final RedDotData data = RedDotData.fromSetter(setter, gson);
            if (RedDotData.isValid(data)) {
                data.calculateShowTime();
                RedDotData.persist(data);
            }
        } else if (StarterUIConfiguration.isUIConfiguration(setter)) {
            final StarterUIConfiguration data = StarterUIConfiguration.fromSetter(setter, gson);
            if (StarterUIConfiguration.isValid(data)) {
                StarterUIConfiguration.persist(data);
            }
        } else if (PersistentConfigurationSetter.isConfigurationSetter(setter)) {
            final PersistentConfigurationSetter data = PersistentConfigurationSetter.fromSetter(setter);
            if (data == null || !data.apply(context)) {
                throw new RecommendationConsumer.ProcessingException("invalid configuration: " + setter);
            }
        } else if (SuspendMonetizationSetter.isSuspendMonetizationSetter(setter)) {
            Application.getInstance().getSuspendMonetization().handleSetter(setter);
        } else if (UpgradeData.DATA_TYPE.equals(dataType)) {
            new UpgradeConsumer(context).processRecommendation(setter);
        } else if (AdConfiguration.isAdConfiguration(setter)) {
            final AdConfiguration data = AdConfiguration.fromSetter(setter, gson);
            if (data != null) {
                AdManager.getInstance().persistAdConfiguration(data);
            }
        } else if (DATA_TYPE_SETTINGS_RATE_US.equals(dataType)) {
            SmartRateUsSettings.fromSetter(gson, setter).saveSettingsToPersistent(context);
        } else if (DATA_TYPE_NOTIFICATION.equals(dataType)) {
            try {
                NotificationStore.getInstance(context).saveNotification(NotificationDAO.fromSetter(gson, setter), null);
            } catch (VerificationException e) {
                throw new RecommendationConsumer.ProcessingException(e);
            }
        } else if (!Application.getInstance().getModuleManager().handleCustomization(setter)) {
            Logger.w(TAG, "unhandled setter: " + setter);
        }
    }

    /**
     * @return true when the data can make a starter: for "DRAWER", a starter name and the setter
     * that brought it
     */
    public static boolean isDataValid(String dataType, @Nullable DrawerData data) {
        return DATA_TYPE_DRAWER.equals(dataType) && data != null
                && !TextUtils.isEmpty(data.getStarterName()) && data.getOriginator() != null;
    }

    /**
     * Adds, updates or (for a disabled setter) removes the dynamic starter that the drawer data
     * describes. The starter is a web starter under the data's starter name.
     *
     * @param fromStore true when the data comes from the dynamic store, so it is not stored again
     */
    public static void handleDynamicSetter(Context context, DrawerData data, GeneralSetter originator, boolean fromStore) {
        final PluginsController controller = PluginsController.getDefaultInstance();
        final String starterName = data.getStarterName();
        if (originator != null && !originator.isEnable()) {
            Logger.d(TAG, "handleDynamicSetter: removing " + starterName);
            controller.removePlugin(starterName);
            return;
        }
        final EnrichedDrawerData enrichedData = data instanceof EnrichedDrawerData ? (EnrichedDrawerData) data : null;
        if (!fromStore && enrichedData != null) {
            controller.getDynamicRepository().storeData(starterName, enrichedData);
        }
        ILockScreenPlugin plugin = controller.getPluginByKey(starterName);
        if (plugin == null) {
            plugin = new WebViewPlugin(context, new DynamicPluginAttributes(starterName,
                    data.getStarterTitle(), data.getStarterDescription(), false));
            plugin.setEnrichedInformation(enrichedData);
            controller.addPlugin(starterName, plugin);
        } else {
            plugin.setEnrichedInformation(enrichedData);
        }
        controller.scheduleDrawerRefresh();
    }

    // ------------------------------------------------------------------ device info

    /**
     * Adds what the configuration server is told about the device: model, system, app version,
     * language, time zone, network operator, cell, home MCC and, with the permission, location.
     */
    @WorkerThread
    public static void addDeviceInfo(List<NameValuePair> params, Context context) {
        params.add(new KeyValueEntry("manufacturer", Build.MANUFACTURER));
        params.add(new KeyValueEntry("model", Build.MODEL));
        params.add(new KeyValueEntry("os_version", String.valueOf(Build.VERSION.SDK_INT)));
        params.add(new KeyValueEntry("app_version", String.valueOf(Application.getInstance().getAppInfo().getVersionCode())));
        params.add(new KeyValueEntry("package", context.getPackageName()));
        params.add(new KeyValueEntry("timezone", TimeZone.getDefault().getID()));
        params.add(new KeyValueEntry("lang", Locale.getDefault().getLanguage()));
        DeviceInfoCollector.addLocale(params);
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            DeviceInfoCollector.addSimInfo(tm, params);
            DeviceInfoCollector.addCellInfo(tm, params);
        }
        params.add(new KeyValueEntry(KEY_HOME_MCC, getHomeMcc()));
        if (PermissionChecker.getInstance().hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            DeviceInfoCollector.addLocation(params, context);
        }
    }

    /**
     * @return the MCC of the SIM first seen on this device ("" until a SIM is seen)
     */
    public static String getHomeMcc() {
        final Context context = Application.getInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String homeMcc = prefs.getString(KEY_HOME_MCC, "");
        if (TextUtils.isEmpty(homeMcc)) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String operator = tm == null ? null : tm.getSimOperator();
            if (operator != null && operator.length() > 4) {
                homeMcc = operator.substring(0, 3);
                prefs.edit().putString(KEY_HOME_MCC, homeMcc).apply();
            }
        }
        return homeMcc;
    }

    // ------------------------------------------------------------------ csv

    /**
     * @return the values of a string written by {@link #joinCsv(List)}, in a list that may be changed
     */
    @NonNull
    public static List<String> splitCsv(@Nullable String csv) {
        final List<String> values = new ArrayList<>();
        if (!TextUtils.isEmpty(csv)) {
            for (String value : csv.split(",")) {
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    /**
     * @return each value followed by a comma, e.g. "a,b," for [a, b]
     */
    @NonNull
    public static String joinCsv(@NonNull List<String> values) {
        final StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value).append(',');
        }
        return sb.toString();
    }
}
