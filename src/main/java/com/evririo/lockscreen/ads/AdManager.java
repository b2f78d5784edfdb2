/*
 * Stores per-ad-type AdConfiguration rows through an ORMLite DAO and answers lookups by target
 * starter. A persisted configuration is split into one row per ad type. Disabled rows are deleted
 * and enabled ones created or updated, all in one batch, and registered listeners are then
 * notified. Lookups keep only rows whose types were all requested and merge their types into the
 * first row, falling back to a disabled empty configuration. On version upgrade, the legacy
 * my_channel preferences are turned into a configuration and removed.
 */
package com.evririo.lockscreen.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.plugins.controller.RssPluginId;
import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.evririo.lockscreen.plugins.rss.MyChannelPlugin;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.AdConfiguration;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class AdManager {
    private static final String TAG = AdManager.class.getCanonicalName();
    /**
     * Created on the first getInstance call. The constructor needs the Application persistency
     * manager to be available then.
     */
    private static AdManager instance;

    private Dao<AdConfiguration, String> adConfigDao;
    /**
     * Weak references, so registering does not keep a listener alive. Cleared references are
     * skipped when notifying but stay in the list.
     */
    private List<WeakReference<AdConfigurationListener>> mListeners;

    public interface AdConfigurationListener {

        public void onAdConfigurationsChanged();

    }

    private AdManager() {
        adConfigDao = Application.getInstance().getPersistencyManager().getDao(AdConfiguration.class);
        mListeners = new ArrayList<>();
    }

    public static AdManager getInstance() {
        if(instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void persistAdConfiguration(final AdConfiguration adConfiguration) {
        try {
            // callBatchTasks groups all per-type deletes and writes into one batch. Listeners are
            // notified inside it, after every type has been processed. Any exception is logged and
            // not rethrown.
            adConfigDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (AdTypes adType : adConfiguration.getAdType()) {
                        // Each copy carries one ad type and a regenerated id, so a configuration
                        // with types A and B yields two separate rows.
                        AdConfiguration singleTypeConfiguration = new AdConfiguration(adConfiguration);
                        singleTypeConfiguration.setAdTypes(Collections.singletonList(adType));
                        singleTypeConfiguration.generateId();
                        processAdConfiguration(singleTypeConfiguration);
                    }
                    for (WeakReference<AdConfigurationListener> listenerRef : mListeners) {
                        AdConfigurationListener listener = listenerRef.get();
                        if(listener != null) {
                            listener.onAdConfigurationsChanged();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, "persistAdConfiguration - unexpected error", e);
        }
    }

    private void processAdConfiguration(AdConfiguration adConfiguration) {
        try {
            // Disabling is stored as removal, so lookups never see a disabled row. An SQL error is
            // logged for that type, and the remaining types are still processed.
            if(!adConfiguration.isEnabled()) {
                adConfigDao.delete(adConfiguration);
            } else {
                adConfigDao.createOrUpdate(adConfiguration);
            }
        } catch (SQLException e) {
            Logger.e(TAG, "processAdConfiguration", e);
        }
    }

    public AdConfiguration getConfiguration(@NonNull String targetStarter, @NonNull AdTypes ... adTypes) {
        return queryConfiguration(targetStarter, Arrays.asList(adTypes));
    }

    public AdConfiguration queryConfiguration(@NonNull String targetStarter, @NonNull List<AdTypes> adTypes) {
        List<AdConfiguration> configurations = null;
        try {
            QueryBuilder<AdConfiguration, String> queryBuilder = adConfigDao.queryBuilder();
            configurations = queryBuilder.where()
                    .eq("target_starter", targetStarter)
                    .query();
            if(configurations != null) {
                // remove all configurations containing ads types that are not requested
                Iterator<AdConfiguration> iterator = configurations.iterator();
                while(iterator.hasNext()) {
                    // Example: requesting [A, B] against rows [A], [B] and [C] drops [C]. The loop
                    // below then folds B into the first row, giving one configuration with types
                    // [A, B].
                    if(!adTypes.containsAll(iterator.next().getAdType())) {
                        iterator.remove();
                    }
                }
                // Add all ad types into the first configuration
                for (int i = 1; i < configurations.size(); i++) {
                    // This modifies the first row's ad type list in place.
                    configurations.get(0).getAdType().addAll(configurations.get(i).getAdType());
                }
            }
        } catch (SQLException e) {
            Logger.e(TAG, "getConfiguration - unexpected error", e);
        }

        // No rows, no matching row, or a query error all yield createEmptyConfiguration, so
        // callers never receive null.
        return (configurations == null || configurations.isEmpty())
                ? createEmptyConfiguration(targetStarter) : configurations.get(0);
    }

    public void handleVersionUpgrade(final Context context) {
        // Runs off the UI thread because it reads preferences and writes to the database.
        ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                List<AdConfiguration> configurations = new ArrayList<>();
                Logger.d(TAG, "handleVersionUpgrade");

                // add config migration here
                configurations.add(createDefaultConfiguration(context));

                for(AdConfiguration configuration : configurations) {
                    // A configuration with no ad types is skipped rather than stored.
                    if(!configuration.getAdType().isEmpty()) {
                        persistAdConfiguration(configuration);
                    }
                }
            }
        });
    }

    private AdConfiguration createDefaultConfiguration(Context context) {
        AdConfiguration adConfiguration = new AdConfiguration();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // When the legacy keys are absent, the defaults are: disabled, frequency 3, and an empty
        // type string.
        adConfiguration.setEnabled(prefs.getBoolean("my_channel_enabled", false));
        adConfiguration.setAdFrequency(prefs.getInt("my_channel_ad_frequency", 3));
        adConfiguration.setTargetStarter(MyChannelPlugin.MY_CHANNEL_NAME + RssPluginId.DEFAULT.getId());
        adConfiguration.setAdTypes(AdConfiguration.parseAdTypes(prefs.getString("my_channel_ad_type", "")));

        // The legacy keys are removed, including the placement id that is never read, so the
        // values are migrated only once. A later upgrade run sees only the defaults.
        editor.remove("my_channel_enabled")
                .remove("my_channel_ad_frequency")
                .remove("my_channel_ad_placement_id")
                .remove("my_channel_ad_type")
                .apply();
        return adConfiguration;
    }

    private AdConfiguration createEmptyConfiguration(String targetStarter) {
        // Built as disabled, with frequency -1 and null ad types, for target starters that have no
        // stored configuration.
        AdConfiguration adConfiguration = new AdConfiguration();
        adConfiguration.setEnabled(false);
        adConfiguration.setAdFrequency(-1);
        adConfiguration.setTargetStarter(targetStarter);
        adConfiguration.setAdTypes(null);
        return adConfiguration;
    }

    public void addListener(AdConfigurationListener listener) {
        // The same listener added twice is stored twice and notified twice.
        mListeners.add(new WeakReference<>(listener));
    }
}
