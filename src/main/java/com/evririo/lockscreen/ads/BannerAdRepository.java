/*
 * Persists banner ad configurations through an ORMLite DAO from the GsonStore service and looks
 * them up by target starter. persistConfiguration saves or deletes inside a batch task and logs
 * any failure. deleteConfiguration deletes directly, so DAO errors reach the caller.
 * getConfiguration returns the first match or null.
 */
package com.evririo.lockscreen.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.BannerAdData;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Provides access and persistency to {@link com.evririo.start.server.recommender.model.BannerAdData Banner Ads Configurations}
 */
public class BannerAdRepository {
    private final static String TAG = BannerAdRepository.class.getCanonicalName();
    /**
     * Resolved when the repository is constructed, so Application and its GsonStore service must
     * already exist; each method calls get() for the DAO.
     */
    private Supplier<RuntimeExceptionDao<BannerAdData,String>> daoProvider = Application.getInstance().getService(GsonStore.class).getDaoProvider(BannerAdData.class);

    public void persistConfiguration(final BannerAdData data, final boolean save) {
            try {
                daoProvider.get().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        saveOrDelete(data, save);
                        return null;
                    }
                });
            } catch (Exception e) {
                Logger.e(TAG, "persistBannerAdConfiguration - unexpected error", e);
            }
    }

    private void saveOrDelete(BannerAdData data,final boolean save){
        if(save){
            daoProvider.get().createOrUpdate(data);
        } else {
            daoProvider.get().delete(data);
        }
    }

    /**
     * Unlike persistConfiguration, nothing here catches, so a RuntimeException from the DAO
     * propagates to the caller.
     */
    public void deleteConfiguration(final BannerAdData data) {
                daoProvider.get().delete(data);
    }

    @Nullable
    public BannerAdData getConfiguration(@NonNull String targetStarter) {
        List<BannerAdData> Data = null;
        try {
            Data = daoProvider.get()
                    .queryBuilder()
                    .where().eq("target_starter", targetStarter)
                    .query();
        } catch (SQLException e) {
            Logger.e(TAG, "getConfiguration - unexpected error", e);
        }
        // Null when no row matches the starter or the query failed; with duplicate rows, the first
        // one returned is used.
        return (null != Data && !Data.isEmpty())?Data.get(0):null;
    }

}
