/*
 * Keeps the single registry of lock-screen plugins, keyed by fixed strings in a synchronized
 * bidirectional map, and drives their start-up and icon refresh. buildPlugins queues the plugin
 * constructors on the queue executor. On that thread it then applies stored drawer data, enables
 * and initializes each plugin, queues an icon refresh, migrates legacy preference keys and opens
 * the gate that addBitmapListener listeners wait on. Enabled drawer setters get their slider icons
 * downloaded, and RefreshTask fills missing icons of dynamic plugins from the dynamic store or
 * their URLs. sortPlugins and the interface getters turn the registry into drawing order and
 * settings order.
 */
package com.evririo.lockscreen.plugins.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.DrawablePair;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.dynamic.DynamicDataStore;
import com.evririo.lockscreen.plugins.dynamic.OrmDynamicDataStore;
import com.evririo.lockscreen.plugins.gallery.PersonalGalleryPlugin;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayerPlugin;
import com.evririo.lockscreen.plugins.quicksettings.QuickSettingsPlugin;
import com.evririo.lockscreen.plugins.rss.MyChannelPlugin;
import com.evririo.lockscreen.plugins.rss.RSSPlugin;
import com.evririo.lockscreen.plugins.search.SearchPlugin;
import com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin;
import com.evririo.lockscreen.plugins.statusbarnotifications.StatusBarNotificationPlugin;
import com.evririo.lockscreen.plugins.taboola.TaboolaPlugin;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.plugins.webview.config.SetterConfig;
import com.evririo.lockscreen.plugins.webview.config.WebUrlStore;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.settings.PluginInterface;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.settings.SettingItem;
import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.dataaccess.calls.DeferredCall;
import com.evririo.lockscreen.utils.AbstractObjectStore;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Preconditions;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.graphics.BitmapDrawableResolver;
import com.evririo.lockscreen.utils.graphics.BitmapFetcher;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.Resolver;
import com.evririo.lockscreen.utils.graphics.icons.IconFactory;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.lockscreen.utils.throttle.ConditionGate;
import com.evririo.lockscreen.utils.throttle.ValueFunction;
import com.evririo.start.server.recommender.model.DrawerData;
import com.evririo.start.server.recommender.model.DrawerSetter;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.OnOffApp;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.TreeMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SortedSetMultimap;
import com.brilerex.plugin.util.PluginKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The constructor hands the base RecommendationProcessor a DrawerSetterDao over the
 * "drawerSetters" store. applyDrawerSetter reads it back through getRepository, and the base hooks
 * onEnabled and onDisabled are overridden below.
 */
public class PluginsController extends RecommendationProcessor<DrawerSetter> implements PluginProvider {

    /**
     * Kinds of plugin icons that can be refreshed from dynamic drawer data.
     */
    @SuppressWarnings("PMD.MissingStaticMethodInNonInstantiatableClass")
    private enum Refresher {
        /**
         * Each constant binds one icon slot across five places: the plugin's needs-refresh flag,
         * the URL field of the drawer data, the saved-icon resolver from IconFactory, the argument
         * position in storeIcons and the setter on the plugin. RefreshTask.refreshPluginIcons
         * walks values() in declaration order, so the collapsed, expanded and settings icons are
         * handled in that order.
         */
        COLLAPSED_ICON {
            @Override
            public boolean needToRefreshIcon(@NonNull AbstractPlugin absPlugin) {
                return absPlugin.isCollapsedIconNeedsRefresh();
            }

            @NonNull
            @Override
            public String getIconUrl(DrawerData data) {
                return data.getSliderIconCollapsed();
            }

            @NonNull
            @Override
            public Resolver getIconFromRepoAsResolver(DynamicDataStore repo, String pluginId) {
                return IconFactory.savedCollapsedIcon(repo, pluginId);
            }

            @Override
            public void storeIconIntoRepo(DynamicDataStore repo, String pluginId, @NonNull Bitmap bitmap) {
                // As the three constants show, storeIcons takes its bitmaps in the order settings,
                // expanded, collapsed; only the collapsed slot is non-null here.
                repo.storeIcons(pluginId, null, null, bitmap);
            }

            @Override
            public void setIconOnPlugin(AbstractPlugin absPlugin, Supplier<Drawable> drawableSupplier) {
                absPlugin.setDefaultSliderIconCollapsed(drawableSupplier);
            }

        },
        EXPANDED_ICON {
            @Override
            public boolean needToRefreshIcon(@NonNull AbstractPlugin absPlugin) {
                return absPlugin.isExpandedIconNeedsRefresh();
            }

            @NonNull
            @Override
            public String getIconUrl(DrawerData data) {
                return data.getSliderIconExpanded();
            }

            @NonNull
            @Override
            public Resolver getIconFromRepoAsResolver(DynamicDataStore repo, String pluginId) {
                return IconFactory.savedExpandedIcon(repo, pluginId);
            }

            @Override
            public void storeIconIntoRepo(DynamicDataStore repo, String pluginId, @NonNull Bitmap bitmap) {
                repo.storeIcons(pluginId, null, bitmap, null);
            }

            @Override
            public void setIconOnPlugin(AbstractPlugin absPlugin, Supplier<Drawable> drawableSupplier) {
                absPlugin.setSliderIconExpanded(drawableSupplier);
            }
        },
        SETTINGS_ICON {
            @Override
            public boolean needToRefreshIcon(@NonNull AbstractPlugin absPlugin) {
                return absPlugin.isSettingsIconNeedsRefresh();
            }

            @NonNull
            @Override
            public String getIconUrl(DrawerData data) {
                return data.getSettingsIcon();
            }

            @NonNull
            @Override
            public Resolver getIconFromRepoAsResolver(DynamicDataStore repo, String pluginId) {
                return IconFactory.savedSettingsIcon(repo, pluginId);
            }

            @Override
            public void storeIconIntoRepo(DynamicDataStore repo, String pluginId, @NonNull Bitmap bitmap) {
                repo.storeIcons(pluginId, bitmap, null, null);
            }

            // The settings icon is not applied here. refreshPluginIcons sets it separately through
            // setSettingsIcon, with a new resolver over the stored icon.
            @Override
            public void setIconOnPlugin(AbstractPlugin absPlugin, Supplier<Drawable> drawableSupplier) {
                // NO-OP
            }
        };

        /**
         * Check if plugin need to be changed
         * @param absPlugin
         * @return <code>true</code> if need
         */
        public abstract boolean needToRefreshIcon(@NonNull AbstractPlugin absPlugin);

        /**
         * Get needed icon URL
         * @param data - starter data, from which icon URL is taken
         * @return - icon URL
         */
        @NonNull
        public abstract String getIconUrl(DrawerData data);

        /**
         * Get saved in repository icon
         * @param repo - plugins repository
         * @param pluginId - plugin ID
         * @return resolver for icon
         */
        @NonNull
        public abstract Resolver getIconFromRepoAsResolver(DynamicDataStore repo, String pluginId);

        /**
         * Save specified icon in repository for specified plugin
         * @param repo
         * @param pluginId
         * @param bitmap
         */
        public abstract void storeIconIntoRepo(DynamicDataStore repo, String pluginId, @NonNull Bitmap bitmap);

        /**
         * Set specified drawable (may be <code>null</code>) as icon for specified plugin
         * @param absPlugin plugin to change icon for
         * @param drawableSupplier - icon drawable represented as Supplier, may be <code>null</code> if fails to load icon
         */
        public abstract void setIconOnPlugin(AbstractPlugin absPlugin, Supplier<Drawable> drawableSupplier);
    }

    /**
     * Set by the first getInstance call and never cleared in this class.
     */
    private static volatile PluginsController instance;

    /**
     * The log tag is "PluginsController". RefreshTask declares its own TAG that shadows this one,
     * so its log lines carry "RefreshTask".
     */
    static final String TAG = PluginsController.class.getSimpleName();
    private final Context context;

    /**
     * Maps each plugin to a new PluginInterface of type NORMAL, bound to this controller's
     * context. Every apply builds a new object, so two calls for the same plugin give distinct
     * items.
     */
    private final ValueFunction<ILockScreenPlugin, SettingItem> pluginInterfaces = new ValueFunction<ILockScreenPlugin, SettingItem>() {

        @Override
        @NonNull
        public SettingItem apply(@NonNull ILockScreenPlugin input) {
            return toPluginInterface(input);
        }

        @NonNull
        public SettingItem toPluginInterface(@NonNull ILockScreenPlugin input) {
            return new PluginInterface(PluginsController.this.context, input, PluginInterface.PluginInterfaceType.NORMAL);
        }
    };

    /**
     * Called with the setter the base processor disables; the work is delegated to
     * onSetterDisabled.
     */
    @Override
    protected void onDisabled(final DrawerSetter notifiable) {
        onSetterDisabled(notifiable);
    }

    /**
     * An enabled setter only starts a background download of its two slider icons. The plugin
     * changes later, inside applySliderIcons, and only if both downloads succeed.
     */
    @Override
    protected void onEnabled(final DrawerSetter notifiable) {
        applySliderIcons(notifiable);
    }

    /**
     * Default shared preferences of the constructor's context. buildPlugins' status string and
     * addRssPlugins read state and legacy keys from it directly, alongside the PluginSettings
     * helpers.
     */
    private SharedPreferences preferences;
    /**
     * The wrapped supplier builds an OrmDynamicDataStore over Application.getInstance(), not over
     * the context given to the constructor. refreshDrawerData, RefreshTask and
     * getDynamicRepository all reach the store through this field.
     */
    private final Supplier<DynamicDataStore> dynamicRepository = SingleUseSupplier.of(new Supplier<DynamicDataStore>() {
        @Override
        public DynamicDataStore get() {
            return createRepository();
        }

        public DynamicDataStore createRepository() {
            return new OrmDynamicDataStore(Application.getInstance());
        }

    });

    /**
     * Shared by the build thread, the UI thread (status bar plugin) and outside callers. As a
     * BiMap it refuses to hold one plugin instance under two keys and throws
     * IllegalArgumentException on such a put; a put on an existing key replaces that key's plugin.
     * Guava's synchronized views must be iterated while holding the map's lock, which
     * enablePlugins does.
     */
    private final BiMap<String, ILockScreenPlugin> plugins = Maps.synchronizedBiMap(HashBiMap
            .<String, ILockScreenPlugin> create());

    // Satisfied once all plugins are built.
    private ConditionGate.Condition bitmapCacheConfig = new ConditionGate.Condition(false);
    /**
     * Listeners from addBitmapListener wait on this gate. buildPlugins sets bitmapCacheConfig
     * satisfied as the last step of its background work, after the locker has been asked to reload
     * its plugins.
     */
    private final ConditionGate bitmapCache = new ConditionGate(bitmapCacheConfig);

    /**
     * Registered on ConnectivityStateReceiver only by registerConnectListener. On each connection
     * it queues a new RefreshTask through the singleton. An IllegalStateException from
     * getDefaultInstance is swallowed, and then nothing is scheduled.
     */
    private final NetworkConnectListener connectListener = new NetworkConnectListener() {
        @Override
        public void onConnected(final Context context) {
            PluginsController pluginsController = null;
            try {
                pluginsController = PluginsController.getDefaultInstance();
            } catch (final IllegalStateException e) {
                // ignored
            }
            if (pluginsController != null) {
                Logger.d(TAG,
                        "PluginsControllerConnectListener.onConnectionPermitted() - calling PluginsController by intent!");
                pluginsController.scheduleDrawerRefresh();
            }
        }
    };

    /**
     * Creates the per-plugin banner provider that performPluginOnCreate attaches to each plugin.
     */
    private final BannerPluginProvider bannerManager;

    /**
     * Private, so instances come only from getInstance. A null context is rejected by the
     * project's Preconditions.checkNotNull before the banner provider and preferences are built
     * from it.
     */
    private PluginsController(Context context) {
        super(new DrawerSetterDao(context, DrawerSetterDao.NAME_KEY_FUNCTION, "drawerSetters"));
        this.context = com.evririo.lockscreen.utils.Preconditions.checkNotNull(context);
        bannerManager = new BannerPluginProvider(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds a new list from getSortedPluginInterfaces and keeps the sorted order. An item stays
     * when its stored visibility flag (key from PluginKeys.getVisibleKeyName) is true; with no
     * stored value, the plugin's isVisibleInSettingsByDefault decides.
     */
    public List<SettingItem> getVisiblePluginInterfaces() {
        return Lists.newArrayList(
                Iterables.filter(getSortedPluginInterfaces(), new Predicate<Object>() {
                    @Override
                    public boolean apply(Object input) {
                        return isVisibleInSettings((SettingItem) input);
                    }

                    public boolean isVisibleInSettings(SettingItem input) {
                        return PluginSettings.getBoolean(getContext(), PluginKeys.getVisibleKeyName(input), input.getPlugin().isVisibleInSettingsByDefault());
                    }
                })
                );

    }

    /**
     * Nothing is computed here. getVisiblePluginInterfaces builds the list only when the
     * DeferredCall runs getResult, so it reflects the registry at that later time.
     */
    @Override
    @NonNull
    public DataCall<List<SettingItem>, RuntimeException> loadPluginInterfaces() {
        return new DeferredCall<List<SettingItem>>() {

            @Override
            protected List<SettingItem> getResult() {
                return listVisibleInterfaces();
            }

            protected List<SettingItem> listVisibleInterfaces() {
                return getVisiblePluginInterfaces();
            }
        };
    }

    @NonNull
    public DynamicDataStore getDynamicRepository() {
        return dynamicRepository.get();
    }

    /**
     * Only the first call's context is used; later calls return the same controller and ignore
     * their argument. The method is synchronized on the class, so two threads racing on the first
     * call still create a single controller.
     */
    public static synchronized PluginsController getInstance(Context context) {
        if (instance == null) {
            instance = new PluginsController(context);
        }
        return instance;
    }

    /**
     * Uses the Application singleton as context. connectListener treats an IllegalStateException
     * thrown from here as "no controller" and skips the refresh.
     */
    public static PluginsController getDefaultInstance() {
        return getInstance(Application.getInstance());
    }

    private void onBuildFinished() {
    }

    /**
     * For each plugin, in getPluginList order, appends a comma, the plugin id, an underscore and
     * six PluginKeys.toFlag flags. The flags are, in order: enabled per PluginSettings, stored
     * state (default false), enabled key (default true), visible in settings, the plugin's own
     * notification flag, and the stored notification key (default false). The result starts with a
     * comma, as ",id1_<six flags>,id2_<six flags>"; an empty registry gives an empty builder.
     */
    @NonNull
    public StringBuilder buildPluginStatusString() {
        StringBuilder builder = new StringBuilder();
        String subSeparator = "_";
        for (ILockScreenPlugin plugin : getPluginList()) {
            boolean visibility = PluginSettings.isPluginEnabled(this.context, plugin);
            String enabledKeyName = PluginKeys.getEnabledKeyName(plugin);
            boolean enabled = preferences.getBoolean(PluginKeys.getStateKeyName(plugin), false);
            boolean enabledPlugin = PluginSettings.getBoolean(context, enabledKeyName, true);

            boolean visibleInSettings = PluginSettings.isVisibleInSettings(this.context, plugin);

            boolean notification = plugin.isNotificationEnabled();
            String notificationEnabledKeyName = PluginKeys.getNotificationKeyName(plugin);
            boolean enabledNotification = preferences.getBoolean(notificationEnabledKeyName, false);
            builder.append(",")
                    .append(plugin.getPluginId())
                    .append(subSeparator)
                    .append(PluginKeys.toFlag(visibility))
                    .append(PluginKeys.toFlag(enabled))
                    .append(PluginKeys.toFlag(enabledPlugin))
                    .append(PluginKeys.toFlag(visibleInSettings))
                    .append(PluginKeys.toFlag(notification))
                    .append(PluginKeys.toFlag(enabledNotification));
        }
        return builder;
    }

    /**
     * Returns after only queuing work, so the sync span measures just the queuing. Plugins appear
     * in the registry later on the queue executor, and the status bar plugin later still, from the
     * UI thread. Callers that need the finished set should register through addBitmapListener.
     */
    public void buildPlugins() {
        final Span sync = Span.forName(TAG, "buildPlugins.sync");
        final List<Runnable> tasks = new ArrayList<Runnable>();
        // These tasks run in list order on one background thread, and each puts its plugins into
        // the registry.
        tasks.add(new Runnable() {
            @Override
            public void run() {
                addGalleryPlugin();
            }
        });
        tasks.add(new Runnable() {
            @Override
            public void run() {
                addRssPlugins();
            }
        });
        tasks.add(new Runnable() {
            @Override
            public void run() {
                addSearchPlugin();
            }
        });
        tasks.add(new Runnable() {
            @Override
            public void run() {
                addQuickSettingsPlugin();
            }
        });
        tasks.add(new Runnable() {
            @Override
            public void run() {
                addStarterGalleryPlugin();
            }
        });
        tasks.add(new Runnable() {
            @Override
            public void run() {
                addStatusBarNotificationPlugin();
            }
        });
        tasks.add(new Runnable() {
            @Override
            public void run() {
                addMusicPlayerPlugin();
            }
        });

        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                final Span async = Span.forName(TAG, "buildPlugins.async");
                // Each constructor task is isolated: an exception is logged and the loop moves on,
                // so one failing plugin stops neither the others nor the steps below.
                for (final Runnable runnable : tasks) {
                    try {
                        runnable.run();
                    } catch (final Exception e) {
                        Logger.e("Plugin init", e.getMessage(), e);
                    }
                }
                // These steps start only after every task has returned. refreshDrawerData blocks
                // until stored drawer data is applied; then enablePlugins initializes each
                // registered plugin, a RefreshTask is queued, legacy enable keys are moved, the
                // locker is asked to reload its plugins and the gate is opened.
                refreshDrawerData();
                enablePlugins();
                scheduleDrawerRefresh();
                migratePluginKeys();

                LockerActivity.scheduleSetPlugins();
                bitmapCacheConfig.setSatisfied(true);
                async.done();
                onBuildFinished();
            }
        });

        sync.done();
    }

    /**
     * buildPlugins does not call this. Until it is called, connectivity changes trigger no drawer
     * refresh from this class.
     */
    public void registerConnectListener() {
        ConnectivityStateReceiver.getInstance().addConnectListener(connectListener);
    }

    private void migratePluginKeys() {
        // Moves plugin enable settings from the old key names to the current ones.
        for (ILockScreenPlugin plugin : getPluginList()) {
            final String keyName = plugin.getPluginEnabledKeyByPackage();
            // Package.toString() begins with "package ". With the space replaced and the package
            // part lowercased, a plugin in package p.q named N gets the old key
            // "enable_package_p.q.N", when the package carries no specification info.
            final String oldKeyName = "enable_" + plugin.getClass().getPackage().toString().replace(" ", "_").toLowerCase()
                    + "." + plugin.getName();
            replaceKeysNamesIfNeeded2(context, keyName, oldKeyName);
        }
    }

    /**
     * Moves a boolean value saved under an old shared preferences key to a new key, if the new key has no value yet.
     * The old key is removed in any case.
     * @param newKey valid new key name
     * @param oldKey some invalid old key name
     * @return <code>true</code>, if we rename old value
     */
    public static boolean replaceKeysNamesIfNeeded2(final Context context, final String newKey, final String oldKey) {
        boolean isSaved = false;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // When both keys are equal, nothing is moved or removed and false is returned; an absent
        // old key also returns false.
        if (!oldKey.equals(newKey)) {
            if (sharedPref.contains(oldKey)) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                // An existing value under the new key wins; the old key is then only dropped and
                // false is returned. For example, with old=true and new=false stored, new stays
                // false and old is removed.
                if (!sharedPref.contains(newKey)) {
                    isSaved = true;
                    // The old value is read as a boolean, so a non-boolean value under that key
                    // makes getBoolean throw ClassCastException.
                    final boolean oldValue = sharedPref.getBoolean(oldKey, false);
                    Logger.d(TAG, "replaceKeysNamesIfNeeded() - Adding key: " + newKey + " with value: " + oldValue);
                    editor.putBoolean(newKey, oldValue);
                }
                Logger.d(TAG, "replaceKeysNamesIfNeeded() - removing OLD key: " + oldKey);
                editor.remove(oldKey);
                // apply writes to disk asynchronously, but the in-memory preferences already show
                // the change when this method returns.
                editor.apply();
            }
        }
        return isSaved;
    }

    /**
     * Applies all stored valid drawer data and waits until that is done.
     */
    private void refreshDrawerData() {
        // Runs on the calling thread (the queue executor during buildPlugins) and blocks there
        // until the single callable finishes. enablePlugins therefore sees the drawer data already
        // handled.
        final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        callables.add(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final DynamicDataStore repo = dynamicRepository.get();
                // Null entries are skipped, and entries failing the "DRAWER" validity check are
                // skipped without logging. Each valid entry goes to handleDynamicSetter with its
                // originator and the final argument true.
                for (final DrawerData data : repo.getAllData()) {
                    if (data != null) {
                        final GeneralSetter originator = data.getOriginator();
                        if (CustomizationConnector.isDataValid("DRAWER", data)) {
                            CustomizationConnector.handleDynamicSetter(context, data, originator, true);
                        }
                    }
                }
                return null;
            }
        });
        ExecutorsController.executeAndWait(callables);
    }

    public void addGalleryPlugin() {
        this.plugins.put("com.evririo.lockscreen.plugins.gallery", new PersonalGalleryPlugin(this.context));
    }

    /**
     * Registers three feed plugins under their RssPluginId keys. The first two carry a one-time
     * migration of their enabled state from a legacy preference key; the third is built with
     * defaults through RssPluginBuilder and has no migration.
     */
    public void addRssPlugins() {

        final MyChannelPlugin myFeedPlugin = new MyChannelPlugin(getContext(), RssPluginId.DEFAULT.getId(), R.string.my_channel_name, R.string.rss_feed_plugin_desc, null, true, false, false);
        myFeedPlugin.setSettingsIcon(PreloadedDrawables.getBitmapResolver(getContext().getResources().getString(R.string.drawable_rss_icon)));
        // Runs only while PluginSettings has no state stored for the plugin. The legacy value
        // defaults to true when absent, and whether the key existed is passed as the last
        // argument. A missing legacy key gives (true, false); a legacy key set to false gives
        // (false, true). Every feed of the plugin is then enabled.
        if (!PluginSettings.isPluginStateStored(context, myFeedPlugin)) {
            final boolean oldValue = preferences.getBoolean("enable_com.evririo.lockscreen.plugins.rss.RSSPlugin0", true);
            final boolean oldValue1 = preferences.contains("enable_com.evririo.lockscreen.plugins.rss.RSSPlugin0");
            PluginSettings.setPluginEnabled(context, myFeedPlugin, oldValue, oldValue1);

            // enable all feeds of the plugin
            for (com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed defaultRssFeed : myFeedPlugin.getAllRssFeeds(getContext())) {
                defaultRssFeed.setEnabled(true);
            }
        }
        this.plugins.put(RssPluginId.DEFAULT.getKey(), myFeedPlugin);



        final TaboolaPlugin taboolaPlugin = new TaboolaPlugin(getContext(), RssPluginId.TABOOLA.getId(), R.string.outbrain_rss_feed_plugin_name, R.string.outbrain_rss_feed_plugin_desc, null, true, false);
        taboolaPlugin.setSettingsIcon(PreloadedDrawables.getBitmapResolver(getContext().getResources().getString(R.string.drawable_outbrainicon96)));
        // The same one-time migration as for the first feed plugin, with this plugin's own legacy
        // key.
        if (!PluginSettings.isPluginStateStored(context, taboolaPlugin)) {
            final boolean oldValue = preferences.getBoolean("enable_com.evririo.lockscreen.plugins.taboola.TaboolaPlugin13", true);
            final boolean oldValue1 = preferences.contains("enable_com.evririo.lockscreen.plugins.taboola.TaboolaPlugin13");
            PluginSettings.setPluginEnabled(context, taboolaPlugin, oldValue, oldValue1);

            // enable all feeds of the plugin
            for (com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed defaultRssFeed : taboolaPlugin.getAllRssFeeds(getContext())) {
                defaultRssFeed.setEnabled(true);
            }
        }

        this.plugins.put(RssPluginId.TABOOLA.getKey(), taboolaPlugin);

        // This plugin is hidden in settings and not allowed by default, with adding feeds and the
        // load button switched off. Its enabled state is left to the PluginSettings defaults.
        final RSSPlugin footballFeedPlugin = new RssPluginBuilder()
                .setDrawerId(RssPluginId.FOOTBALL)
                .setPluginNameResId(R.string.mondial_rss_plugin_name)
                .setPluginDescriptionResId(R.string.mondial_rss_plugin_desc)
                .setPluginIconResId(R.drawable.icon_football)
                .setSettingsIconResId(R.drawable.settings_football)
                .disableAddMore()
                .disallowByDefault()
                .hideInSettings()
                .disableLoadButton()
                .build(this.context);

        this.plugins.put(RssPluginId.FOOTBALL.getKey(), footballFeedPlugin);

    }


    public void addSearchPlugin() {
        this.plugins.put("com.evririo.lockscreen.plugins.search", new SearchPlugin(this.context));
    }

    public void addMusicPlayerPlugin() {
        MusicPlayerPlugin plugin = new MusicPlayerPlugin(this.context);
        this.plugins.put("com.evririo.lockscreen.plugins.musicPlayer", plugin);
    }

    public void addStarterGalleryPlugin() {
        // Built with the application context, as the quick settings and status bar plugins are.
        // The gallery, search, music and feed plugins get this.context.
        StarterGalleryPlugin plugin = new StarterGalleryPlugin(this.context.getApplicationContext());
        this.plugins.put("com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin", plugin);
    }

    /**
     * Only posts to the UI thread, so the plugin is absent from the registry when this task
     * returns and may still be absent when enablePlugins runs. The posted runnable therefore sets
     * the enabled state, runs performPluginOnCreate and asks the locker to reload plugins on its
     * own.
     */
    public void addStatusBarNotificationPlugin() {
        final Context appContext = this.context.getApplicationContext();
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                final StatusBarNotificationPlugin plugin = new StatusBarNotificationPlugin(appContext);
                plugins.put("com.evririo.lockscreen.plugins.statusbarnotifications", plugin);
                plugin.setEnabled(PluginSettings.isPluginEnabled(context, plugin));
                performPluginOnCreate(plugin, "com.evririo.lockscreen.plugins.statusbarnotifications");
                LockerActivity.scheduleSetPlugins();
            }
        });
    }

    public void addQuickSettingsPlugin() {
        this.plugins.put("com.evririo.lockscreen.plugins.quicksettings", new QuickSettingsPlugin(this.context.getApplicationContext()));
    }

    private Context getContext() {
        return context;
    }

    /**
     * sets each plugin enabled or disabled based on the current settings
     */
    private void enablePlugins() {

        // The entry set is copied while holding the map's lock, so the loop below runs without the
        // lock and tolerates concurrent puts such as the status bar plugin's. Plugins added after
        // the copy are not visited here.
        final Set<Map.Entry<String, ILockScreenPlugin>> entrySet;
        synchronized (this.plugins) {
            entrySet = new HashSet<Map.Entry<String, ILockScreenPlugin>>(this.plugins.entrySet());
        }
        for (final Map.Entry<String, ILockScreenPlugin> entry : entrySet) {
            // The status bar plugin sets its enabled state and runs performPluginOnCreate itself.
            if ("com.evririo.lockscreen.plugins.statusbarnotifications".equals(entry.getKey())) {
                continue;
            }
            final ILockScreenPlugin plugin = entry.getValue();
            // The enabled state is set from PluginSettings before performPluginOnCreate reads the
            // plugin's other settings.
            plugin.setEnabled(PluginSettings.isPluginEnabled(this.context, plugin));

            // Not on UI thread.
            performPluginOnCreate(plugin, entry.getKey());
        }
    }

    /**
     * Returns gallery plugin from plugins repository
     * @return
     */
    public ILockScreenPlugin getGalleryPlugin() {
        return this.getPluginByKey("com.evririo.lockscreen.plugins.gallery");
    }

    /**
     * Returns RSS plugin from plugins repository with "0" index
     * @return RSS plugin with "0" index
     */
    public MyChannelPlugin getMyChannelPlugin() {
        // The cast throws ClassCastException if another plugin type is stored under that key; an
        // empty slot yields null.
        return (MyChannelPlugin) this.getPluginByKey(RssPluginId.DEFAULT.getKey());
    }

    /**
     * Returns search plugin from repository
     * @return <code>SearchPlugin</code> object
     */
    public SearchPlugin getSearchPlugin() {
        return (SearchPlugin) this.getPluginByKey("com.evririo.lockscreen.plugins.search");
    }

    /**
     * @param key
     * @return may be null
     */
    @Nullable
    public ILockScreenPlugin getPluginByKey(final String key) {
        // A null key returns null at once, before any map lookup or fallback.
        if (key == null) {
            return null;
        }
        final ILockScreenPlugin plugin = this.plugins.get(key);
        // Fallback: when nothing is stored under the key, the plugin under
        // "com.evririo.lockscreen.plugins.rss_0" is returned if the key equals its plugin id.
        // Callers may therefore pass that plugin's id instead of its map key.
        if (plugin == null) {
            final ILockScreenPlugin rssPlugin = this.plugins.get("com.evririo.lockscreen.plugins.rss_0");
            if (rssPlugin != null && key.equals(rssPlugin.getPluginId())) {
                return rssPlugin;
            }
            return null;
        }
        return plugin;
    }

    /**
     * Linear scan over a snapshot of the registry, where the first plugin whose id equals the
     * argument wins. A null id matches nothing, because equals(null) is false.
     */
    @Override
    @Nullable
    public ILockScreenPlugin getPluginById(@Nullable final String id) {
        for (final ILockScreenPlugin plugin : getPluginList()) {
            if (plugin.getPluginId().equals(id)) {
                return plugin;
            }
        }
        return null;
    }

    public ILockScreenPlugin getStatusBarNotificationPlugin() {
        return this.getPluginByKey("com.evririo.lockscreen.plugins.statusbarnotifications");
    }

    public ILockScreenPlugin getQuickSettingsPlugin() {
        return this.getPluginByKey("com.evririo.lockscreen.plugins.quicksettings");
    }

    /**
     * Returns a list with all of the open plugins
     * @return the list with the plugins
     */
    @NonNull
    public List<ILockScreenPlugin> getPluginList() {
        // Returns a new list on every call, so callers may iterate or change it while the registry
        // changes. The order is the map's iteration order, not drawing order.
        return new ArrayList<ILockScreenPlugin>(this.plugins.values());
    }

    /**
     * Puts and initializes at once on the caller's thread. An existing plugin under the same key
     * is replaced with no teardown call, and putting a plugin already held under another key
     * throws IllegalArgumentException from the BiMap.
     */
    public void addPlugin(final String key, final ILockScreenPlugin plugin) {
        Logger.debugf(TAG, "addPlugin: key=%s plugin=%s", key, plugin);
        this.plugins.put(key, plugin);
        performPluginOnCreate(plugin, key);
    }

    /**
     * Only drops the map entry, with no call on the removed plugin; an absent key is ignored.
     */
    public void removePlugin(final String key) {
        Logger.debugf(TAG, "removePlugin: key=%s", key);
        this.plugins.remove(key);
    }

    /**
     * @return List of all RSSPlugins
     */
    public List<RSSPlugin> getRssPlugins() {

        final List<RSSPlugin> plugins = new ArrayList<RSSPlugin>();

        for (final ILockScreenPlugin plugin : getPluginList()) {
            if (plugin instanceof RSSPlugin) {
                plugins.add((RSSPlugin) plugin);
            }
        }
        return plugins;
    }

    /**
     * Returns the first RSSPlugin whose getPluginIndex equals index, or null when none matches.
     */
    public RSSPlugin getRssPluginByIndex(final int index) {
        for (final RSSPlugin plugin : getRssPlugins()) {
            if (plugin.getPluginIndex().intValue() == index) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Sorts the list of plugins into a drawing order. Plugins with a fixed drawing order are placed at their
     * positions, the rest fill the remaining positions in their natural order.
     * @param pluginList to be ordered in drawing order
     * @return list of the plugins in drawing order
     */
    @NonNull
    public List<ILockScreenPlugin> sortPlugins(@NonNull final List<ILockScreenPlugin> pluginList) {
        // Works on a copy, so the caller's list is untouched. Take four plugins: search (default
        // order 0), B with its own order 1, and A and C with no order. Fixed orders become {0:
        // search, 1: B}, while A and C stay in the natural-order list. Position 0 takes search and
        // position 1 takes B; the fixed iterator then runs out, and A and C fill positions 2 and
        // 3, giving [search, B, A, C].
        List<ILockScreenPlugin> plugins = new ArrayList<>(pluginList);
        final ILockScreenPlugin[] ordered = new ILockScreenPlugin[plugins.size()];

        // Collect the combined drawing order
        final Map<ILockScreenPlugin, Integer> defaultOrder = getDrawingOrders();
        // Sorted ascending by order and, within one order, by the plugins' natural ordering, which
        // both this multimap and Collections.sort below require plugins to provide.
        final SortedSetMultimap<Integer, ILockScreenPlugin> drawingOrders = TreeMultimap.create();

        // 1st pass: Set order for plugins with set get drawing order, add rest to randomOrder list
        final Iterator<ILockScreenPlugin> itPlugins = plugins.iterator();
        while (itPlugins.hasNext()) {
            final ILockScreenPlugin plugin = itPlugins.next();
            Integer order = plugin.getDrawingOrder();
            // 2147483646 (Integer.MAX_VALUE - 1) marks "no own order". Such a plugin takes its
            // default from getDrawingOrders; if it has none, the null keeps it in the
            // natural-order list.
            if (order.intValue() == 2147483646) {
                // Use default order if plugin doesn't define its own
                order = defaultOrder.get(plugin);
            }
            if (order != null) {
                drawingOrders.put(order, plugin);
                itPlugins.remove();
            }
        }

        Collections.sort(plugins);

        Iterator<Map.Entry<Integer, ILockScreenPlugin>> itFixed = drawingOrders.entries().iterator();
        Map.Entry<Integer, ILockScreenPlugin> fixed = (itFixed.hasNext()) ? itFixed.next() : null;
        Iterator<ILockScreenPlugin> itRandom = plugins.iterator();

        int target = 0;
        // Stops as soon as the next fixed order is not below the plugin count, and those fixed
        // plugins are appended at the very end. Negative orders are placed from position 0 in
        // ascending order and push the others back: with the status bar at -1 and search at 0, the
        // status bar lands at 0 and search at 1.
        while (target < ordered.length && fixed != null && fixed.getKey() < ordered.length) {
            // Fill the 'holes' from randomOrder list first
            if (fixed.getKey() <= target) {
                ordered[target] = fixed.getValue();
                fixed = (itFixed.hasNext()) ? itFixed.next() : null;
            }
            else
                if (itRandom.hasNext()) {
                    ordered[target] = itRandom.next();
                }
                else
                    break;

            target++;
        }

        // Add rest of random plugins
        while (itRandom.hasNext()) {
            ordered[target] = itRandom.next();
            target++;
        }

        // Finally add remaining plugins with order values larger than the plugin count.
        while (fixed != null) {
            ordered[target++] = fixed.getValue();
            fixed = (itFixed.hasNext()) ? itFixed.next() : null;
        }

        // Arrays.asList gives a fixed-size list: set works, but add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(ordered);
    }

    /**
     * Default drawing orders for simple plugins
     * @return mapping from plugin to its default order in all plugins
     */
    private Map<ILockScreenPlugin, Integer> getDrawingOrders() {
        // The defaults are: music player at Integer.MIN_VALUE only when it asks to be shown first,
        // status bar -1, search 0, the plugin under the settings key Integer.MAX_VALUE, and the
        // starter gallery 2147483646. That last value is also the "no own order" marker in
        // sortPlugins, and it exceeds any plugin count, so the starter gallery lands among the
        // trailing fixed plugins, just before the settings plugin.
        final ImmutableMap.Builder<ILockScreenPlugin, Integer> drawingOrders = ImmutableMap.builder();
        final MusicPlayerPlugin musicPlayer = (MusicPlayerPlugin) getPluginByKey("com.evririo.lockscreen.plugins.musicPlayer");
        if ((musicPlayer != null) && musicPlayer.isStarterShownFirst()) {
            drawingOrders.put(musicPlayer, Integer.MIN_VALUE);
        }
        final ILockScreenPlugin sbnPlugin = getPluginByKey("com.evririo.lockscreen.plugins.statusbarnotifications");
        if (sbnPlugin != null) {
            drawingOrders.put(sbnPlugin, -1);
        }
        final ILockScreenPlugin searchPlugin = getPluginByKey("com.evririo.lockscreen.plugins.search");
        if (searchPlugin != null) {
            drawingOrders.put(searchPlugin, 0);
        }
        final ILockScreenPlugin settingsPlugin = getPluginByKey("com.evririo.lockscreen.plugins.settings");
        if (settingsPlugin != null) {
            drawingOrders.put(settingsPlugin, Integer.MAX_VALUE);
        }
        final ILockScreenPlugin starterGalleryPlugin = getPluginByKey("com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin");
        if (starterGalleryPlugin != null) {
            drawingOrders.put(starterGalleryPlugin, 2147483646);
        }
        return drawingOrders.build();
    }

    public BannerPluginProvider getBannerManagerInstance() {
        return bannerManager;
    }

    protected void onSetterDisabled(final DrawerSetter setter) {
    }

    protected void applySliderIcons(final DrawerSetter setter) {
        // Runs on QUEUE_EXECUTOR because get blocks on the download.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {

            @Override
            public void run() {
                // Each slider icon is loaded by a blocking get. An IOException is logged and
                // leaves that bitmap null.
                Bitmap iconCollapsed = null;
                Bitmap iconExpanded = null;
                try {
                    iconCollapsed = BitmapResolver.getInstance().getPicasso()
                            .load(setter.getSliderIconCollapsed()).get();
                } catch (final IOException e) {
                    Logger.e(TAG, "onSetterAdded iconCollapsed", e);
                }
                try {
                    iconExpanded = BitmapResolver.getInstance().getPicasso()
                            .load(setter.getSliderIconExpanded()).get();
                } catch (final IOException e) {
                    Logger.e(TAG, "onSetterAdded iconExpanded", e);
                }

                // Both bitmaps are required; if either failed, the plugin keeps its current slider
                // icon. The setter's name is used as the registry key, so a setter whose name is
                // not a key changes nothing.
                if ((iconCollapsed != null) && (iconExpanded != null)) {
                    ILockScreenPlugin plugin = getPluginByKey(setter.getName());
                    if (plugin != null) {
                        plugin.setSliderIcon(DrawablePair.fromBitmaps(iconCollapsed, iconExpanded, context));
                        LockerActivity.scheduleSetPlugins();
                    }
                }
            }
        });
    }

    /**
     * Submits a {@link RefreshTask} to the queue executor.
     */
    public void scheduleDrawerRefresh() {
        final RefreshTask refresher = new RefreshTask();
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(refresher);
    }

    /**
     * Wraps every plugin through pluginInterfaces and sorts with SettingItem's own ordering, which
     * is independent of sortPlugins.
     */
    @NonNull
    public List<SettingItem> getSortedPluginInterfaces() {
        final ArrayList<SettingItem> pluginsInterfaces = Lists.newArrayList(
                Iterables.transform(getPluginList(), getPluginInterfaceFunction()));
        Collections.sort(pluginsInterfaces);
        return pluginsInterfaces;
    }

    public ValueFunction<ILockScreenPlugin, SettingItem> getPluginInterfaceFunction() {
        return pluginInterfaces;
    }

    /**
     * By traversing all plugins forward it asks them if they are able to handle results that came from an external app.
     * @param requestCode the request code given by the original call that has started the external app.
     * @param resultCode the result code that the external app returned upon closing.
     * @param data the intent that the external app holds some (optional) information at.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        for (final ILockScreenPlugin plugin : getPluginList()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Concatenates the stored configs of each WebViewPlugin, looked up by plugin id, in
     * getPluginList order.
     */
    public List<SetterConfig> getWebViewDrawerItems() {
        final List<SetterConfig> drawerItems = new ArrayList<SetterConfig>();
        for (final ILockScreenPlugin plugin : getPluginList()) {
            if (plugin instanceof WebViewPlugin) {
                drawerItems.addAll(WebUrlStore.getInstance(context).getConfigs(plugin.getPluginId()));
            }
        }
        return drawerItems;
    }

    /**
     * Initializes the plugin from settings, attaches its banners, sets its notification state and applies the
     * stored drawer setter for the given key.
     */
    private void performPluginOnCreate(ILockScreenPlugin plugin, String key) {
        // Runs on the caller's thread: the queue executor from enablePlugins, the UI thread from
        // the status bar runnable, or whichever thread calls addPlugin.
        Logger.debugf(TAG, "performPluginOnCreate: plugin=%s key=%s", plugin, key);
        plugin.initializeFromSettings();
        // bannerManager builds a new banner provider for the plugin each time this runs.
        plugin.attachBanners(bannerManager.createBannerProvider(plugin));

        plugin.setNotificationEnabled(PluginSettings.isNotificationEnabled(context, plugin));
        // A stored setter starts an asynchronous icon download through applySliderIcons. This
        // method returns before that download completes.
        applyDrawerSetter(key);
    }

    /**
     * Applies the stored {@link DrawerSetter} for the given key, if there is one.
     * @param key key of the related {@link DrawerSetter}
     */
    private void applyDrawerSetter(String key) {
        try {
            // nullFactory is passed as the fallback for a missing key, so an absent setter comes
            // back null and is skipped.
            DrawerSetter setter = getRepository().get(key, AbstractObjectStore.<DrawerSetter, String> nullFactory());
            if (setter != null) {
                applySliderIcons(setter);
            }
        } catch (DAOException e) {
            Logger.w(TAG, e);
        }
    }

    /**
     * Adds a listener that is notified once all plugins are built.
     * @param listener listener to notify
     */
    public void addBitmapListener(ConditionGate.ConditionListener listener) {
        bitmapCache.addListener(listener);
    }

    /**
     * An inner, non-static class that reads the registry, the dynamic store and the context of the
     * enclosing controller.
     */
    private class RefreshTask implements Runnable {

        private final String TAG = RefreshTask.class.getSimpleName();

        /**
         * Check dynamic plugins: if any of them does not have stored icons, fetches and updates plugin interface with
         * new icon.
         */
        @Override
        @SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
        public void run() {
            final com.google.common.base.Stopwatch stopwatch = com.google.common.base.Stopwatch.createStarted();
            final DynamicDataStore dataStore = getDynamicRepository();
            final BitmapResolver resolver = BitmapResolver.getInstance();
            /**
             * Counts of entities.
             * <ul>
             * <li><b>cntOk</b> - no refresh needed;
             * <li><b>cntResolved</b> - refresh - success;
             * <li><b>cntError</b> - refresh - error;
             */
            AtomicInteger cntOk = new AtomicInteger();
            AtomicInteger cntResolved = new AtomicInteger();
            AtomicInteger cntError = new AtomicInteger();
            // Only plugins that the dynamic store marks as dynamic and that are AbstractPlugin
            // instances are checked. A valid plugin adds exactly three counts, one per Refresher,
            // and an invalid one adds one error. Take two dynamic plugins: one lacks an expanded
            // icon URL, and the other lacks only its settings icon, which the store holds. The
            // result is cntError=1, cntOk=2 and cntResolved=1.
            for (final ILockScreenPlugin plugin : getPluginList()) {
                if (!dataStore.isDynamic(plugin) || !(plugin instanceof AbstractPlugin)) {
                    continue;
                }
                final AbstractPlugin absPlugin = (AbstractPlugin) plugin;
                // Looked up by plugin id. Per validateData's contract, a null result fails
                // validation and is counted as an error.
                final EnrichedDrawerData data = dataStore.getSetter(plugin.getPluginId());
                try {
                    validateData(data);
                    refreshPluginIcons(
                            absPlugin
                            , data
                            , dataStore
                            , resolver
                            , cntOk
                            , cntResolved
                            , cntError
                            );
                } catch (final VerificationException e) {
                    cntError.getAndIncrement();
                    Logger.i(TAG, "Error getting icons for drawer", e);
                }
            }
            // The locker reloads plugins only when at least one icon was applied.
            if (cntResolved.get() > 0) {
                LockerActivity.scheduleSetPlugins();
            }
            Logger.debugf(TAG, "result: cntOk=%d cntResolved=%d cntError=%d execTime[ms]=%d",
                    cntOk.get(), cntResolved.get(), cntError.get(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }

        @SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
        private void refreshPluginIcons(final AbstractPlugin absPlugin
                , DrawerData data
                , DynamicDataStore repo
                , BitmapResolver resolver
                , AtomicInteger cntOk
                , AtomicInteger cntResolved
                , AtomicInteger cntError
                )
        {
            // Saved icons are keyed here by the data's starter name, while getSetter above was
            // queried with the plugin id.
            final String pluginKey = data.getStarterName();
            for (final Refresher refresher : Refresher.values()) {
                if (refresher.needToRefreshIcon(absPlugin)) {
                    // Icon is not yet in plugin, try to load it from repo.
                    final Resolver iconResolver = refresher
                            .getIconFromRepoAsResolver(repo, pluginKey);
                    final Supplier<Drawable> drawableSupplier = BitmapResolver.getInstance()
                            .newRequest(iconResolver).getDrawableSupplier();
                    // The supplier is evaluated once here, just to test whether the store already
                    // holds this icon.
                    if (drawableSupplier.get() == null) {
                        // Can't load icon from repo, try to load it from remote URL.
                        final BitmapFetcher iconFectcher = resolver.newUrlRequest(refresher
                                .getIconUrl(data));
                        try {
                            // The download happens first. On an IOException nothing is stored or
                            // set, one error is counted, and the slot is left for the next pass.
                            refresher.storeIconIntoRepo(repo, pluginKey, iconFectcher.loadBitmap());
                            refresher.setIconOnPlugin(absPlugin, drawableSupplier);
                            // SETTINGS_ICON.setIconOnPlugin does nothing, so the settings icon is
                            // applied here through a BitmapDrawableResolver that reads the icon
                            // just stored.
                            if (refresher == Refresher.SETTINGS_ICON) {
                                final BitmapFetcher fetcher = resolver.newRequest(IconFactory.savedSettingsIcon(repo, data.getStarterName()));
                                absPlugin.setSettingsIcon(new BitmapDrawableResolver(context, fetcher));
                            }
                            cntResolved.getAndIncrement();
                        } catch (final IOException e) {
                            cntError.getAndIncrement();
                            Logger.i(TAG, "refreshDynamicIcons: Error getting icons for drawer", e);
                        }
                    } else {
                        // Got icon from storge.
                        refresher.setIconOnPlugin(absPlugin, drawableSupplier);
                        // The same settings-icon special case as in the download branch, here
                        // reading the icon already in the store.
                        if (refresher == Refresher.SETTINGS_ICON) {
                            final BitmapFetcher fetcher = resolver.newRequest(IconFactory.savedSettingsIcon(repo, data.getStarterName()));
                            absPlugin.setSettingsIcon(new BitmapDrawableResolver(context, fetcher));
                        }
                        cntResolved.getAndIncrement();
                    }
                } else {
                    cntOk.getAndIncrement();
                }
            }
        }

        /**
         * Checks that the drawer data and both of its slider icon URLs are present.
         * @throws VerificationException if the data or an icon URL is missing
         */
        private void validateData(@Nullable final DrawerData data) throws VerificationException {
            // Only the data and the two slider icon URLs are checked; the settings icon URL is not
            // checked here.
            Preconditions.checkValid(data, "data");
            Preconditions.checkNotEmpty(data.getSliderIconCollapsed(), "icon collapsed URL");
            Preconditions.checkNotEmpty(data.getSliderIconExpanded(), "icon expanded URL");
        }
    }

}
