/*
 * Implements InterstitialStore on an ORMLite DAO for InterstitialData keyed by trigger string. The
 * DAO is obtained through a SingleUseSupplier, and obtaining it first runs a migration that moves
 * any rows from the legacy SQLite database into the entities store. Each store method goes through
 * dao.get(), so the migration check happens before any read or write.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.start.server.recommender.model.InterstitialData;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Interstitials entities ORMLite DB implementation of {@link InterstitialStore}
 *
 */
class OrmLiteInterstitialStore implements InterstitialStore {
    private static final String TAG = OrmLiteInterstitialStore.class.getSimpleName();

    /**
     * The DAO comes from the application's persistency manager, and performMigration runs before
     * it is handed out so that callers never see the entities DB without the legacy rows.
     */
    private final Supplier<RuntimeExceptionDao<InterstitialData, String>> dao =
            SingleUseSupplier.of(new Supplier<RuntimeExceptionDao<InterstitialData, String>>() {
                @Override
                public RuntimeExceptionDao<InterstitialData, String> get() {
                    final Application application = Application.getInstance();
                    final RuntimeExceptionDao<InterstitialData, String> dao =
                            application.getPersistencyManager().getDaoProvider(InterstitialData.class).get();
                    performMigration(application, dao);
                    return dao;
                }
            });

    /**
     * One-time migration from the legacy SQLite DB into the entities DB.
     */
    private static void performMigration(@NonNull Application application,
                                         @NonNull RuntimeExceptionDao<InterstitialData, String> dao) {
        // A null span is used, so the logged execution time comes from whatever that span reports.
        final Span span = Span.getNullSpan();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // The completion flag lives in the default shared preferences under a key taken from
        // resources.
        final String KEY = application.getString(R.string.interstitial_database_migration_performed_key);

        if (prefs.getBoolean(KEY, false)) {
            Logger.d(TAG, "interstitial DB migration already done");
        } else {
            final InterstitialsDatabaseHelper storage = new InterstitialsDatabaseHelper(application);
            int numLinesChanged = 0;

            final List<InterstitialData> data = storage.loadAll();
            for (InterstitialData i : data) {
                // createOrUpdate keeps one entity per trigger; the lines-changed counts are summed
                // only for the log line.
                final CreateOrUpdateStatus status = dao.createOrUpdate(i);
                numLinesChanged += status.getNumLinesChanged();
                // Each legacy row is deleted right after it is copied, so if the loop stops
                // partway, only rows not yet copied remain for the next attempt.
                storage.delete(i.getTrigger());
            }
            storage.close();

            // The file name matches the DB_NAME used by InterstitialsDatabaseHelper, removing the
            // legacy database entirely.
            application.deleteDatabase("interstitials.db");

            // The flag is written only after copying and deleting, so a failure earlier in this
            // method leaves it unset and the migration is tried again later.
            prefs.edit().putBoolean(KEY, true).apply();
            Logger.logFormat(TAG, "performMigration - done: size=%s numLinesChanged=%s execTime=%s",
                    data.size(), numLinesChanged, span.getDuration());
        }
    }

    @Override
    public void save(@NonNull InterstitialData data) {
        dao.get().createOrUpdate(data);
    }

    @Override
    public void delete(String trigger) {
        dao.get().deleteById(trigger);
    }

    /**
     * Any Throwable, including one from obtaining the DAO or from the migration, yields an empty
     * list, unlike save and delete, which let exceptions propagate.
     */
    @Override
    public List<InterstitialData> loadAll() {
        List<InterstitialData> data;
        try {
            data = dao.get().queryForAll();
        } catch (Throwable e) {
            Logger.i(TAG, "Error loading data from entities: "+e);
            data = new ArrayList(0);
        }
        return data;
    }

}
