/*
 * Stores and queries time-limited suspensions of monetization assets in an ORMLite table.
 * handleSetter turns a server setter into one row per asset with an expiry timestamp, then inserts
 * or updates those rows when the setter is enabled and deletes them when it is not.
 * isMonetizationEnabled and createSuspendedList read the same table back through the shared DAO
 * supplier, which runInBackground also calls from a worker thread.
 */
package com.evririo.lockscreen.utils.suspendMonetization;

import android.support.annotation.WorkerThread;
import android.text.format.DateUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.BackgroundTaskListener;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class SuspendMonetizationHandler implements BackgroundTaskListener {

    private static final String TAG = SuspendMonetizationHandler.class.getSimpleName();
    /**
     * DAO access goes through this supplier, and the persistency manager is asked for the DAO only
     * when get() runs, not in the constructor.
     */
    private Supplier<Dao<SuspendMonetizationData, String>> daoSupplier;

    public SuspendMonetizationHandler(Application application) {
        daoSupplier = SingleUseSupplier.of(new Supplier<Dao<SuspendMonetizationData, String>>() {
            @Override
            public Dao<SuspendMonetizationData, String> get() {
                return createDao();
            }

            public Dao<SuspendMonetizationData, String> createDao() {
                return application.getPersistencyManager().getDao(SuspendMonetizationData.class);
            }
        });
    }

    public void handleSetter(GeneralSetter setter) {
        SuspendMonetizationSetter serverSetter = SuspendMonetizationSetter.fromSetter(setter);

        // unparsable setter - return!
        if (serverSetter == null) {
            Logger.d(TAG, "handleSetter() - Suspend Monetization setter is NULL! return!");
            return;
        }

        // Expiry is computed once, so every row from one setter shares the same timestamp; when
        // the setter is disabled, the rows are built only to pass to delete.
        List<SuspendMonetizationData> data = serverSetter.retrieveSuspendData(calculateExpiryTime(serverSetter.getInterval()));

        if (!setter.isEnable()) {
            try {
                Logger.d(TAG, "handleSetter() - delete! + " + data);
                daoSupplier.get().delete(data);
            } catch (java.sql.SQLException e) {
                Logger.e(TAG, "handleSetter() - exception occured! " + e);
            }
        } else {
            // Each row is saved in its own try, so one failing write is logged and the remaining
            // rows are still written.
            for (SuspendMonetizationData data1 : data) {
                try {
                    daoSupplier.get().createOrUpdate(data1);
                } catch (java.sql.SQLException e) {
                    Logger.e(TAG, "handleSetter() - exception occured! " + e);
                }
            }
            Logger.d(TAG, "handleSetter() - createOrUpdate! + " + data);
        }
    }

    public boolean isMonetizationEnabled(MonetizationAsset asset) {
        // Starts false, so any failure in the query below reports the asset as disabled.
        boolean enabled = false;
        Span quickie = Span.getNullSpan();
        try {
            QueryBuilder<SuspendMonetizationData, String> qb = daoSupplier.get().queryBuilder();
            Where<SuspendMonetizationData, String> where = qb.where();
            // Counts rows for this asset whose expiry is now or later; a row with expiredTime =
            // now + 60000 gives count 1, so the asset reports disabled.
            long count = where
                    .eq("assetType", asset)
                    .and()
                    .ge("expiredTime", System.currentTimeMillis())
                    .countOf();
            enabled = count < 1;
            Logger.d(TAG, "isMonetizationEnabled() - for " + asset + ": " + enabled);
        } catch (final Throwable e) {
            Logger.i(TAG, "Error loading data from SuspendMonetizationData: " + e);
        } finally {
            quickie.done();
        }

        return enabled;
    }

    public String createSuspendedList() {
        StringBuilder builder = new StringBuilder();
        String list = "";
        try {
            String sep = "";
            // Only the null check filters rows, so expired suspensions are listed too; two rows
            // give a result such as "BANNER=5000,NATIVE_AD=9000".
            for (SuspendMonetizationData suspendMonetizationData : daoSupplier.get().queryBuilder().where().isNotNull("expiredTime").query()) {
                builder.append(sep);
                builder.append(suspendMonetizationData.getAssetType());
                builder.append("=");
                builder.append(suspendMonetizationData.getExpiredTime());
                sep = ",";
            }
            // list is set only after the loop completes, so an exception in the query or the loop
            // leaves the empty string as the result.
            list = builder.toString();
            Logger.d(TAG, "createSuspendedList() - list is: " + list);
        } catch (SQLException e) {
            Logger.e(TAG, "createSuspendedList() - exception is thrown! ", e);
        } catch (Throwable e) {
            // any other failure returns what was collected so far
        }
        return list;
    }

    private long calculateExpiryTime(long interval) {
        // interval is in seconds: an interval of 3600 yields now plus 3,600,000 ms.
        return interval * DateUtils.SECOND_IN_MILLIS + System.currentTimeMillis();
    }

    @WorkerThread
    @Override
    public void runInBackground() {
        // Called only to initialize data source in background
        daoSupplier.get();
    }
}
