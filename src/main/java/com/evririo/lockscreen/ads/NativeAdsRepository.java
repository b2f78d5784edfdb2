/*
 * Stores native ads configurations per target starter through an ORMLite DAO from the persistency
 * manager, saving enabled ones and deleting disabled ones. Lookups never return null: a missing
 * row or a failed query yields a disabled default, which is not saved.
 */
package com.evririo.lockscreen.ads;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.Application;
import com.evririo.start.server.recommender.model.NativeAdsData;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

/**
 * Provides access and persistency to {@link com.evririo.start.server.recommender.model.NativeAdsData Native Ads Configurations}
 */
public class NativeAdsRepository {

    protected static final String TAG = NativeAdsRepository.class.getCanonicalName();
    private final Supplier<RuntimeExceptionDao<NativeAdsData,String>> daoProvider = Application.getInstance().getPersistencyManager().getDaoProvider(NativeAdsData.class);

    /**
     * Each call asks the supplier for the DAO; it is annotated for worker threads, and both
     * persistConfiguration and getConfiguration go through it.
     */
    @NonNull
    @WorkerThread
    protected RuntimeExceptionDao<NativeAdsData, String> getDao() {
        return daoProvider.get();
    }

    /**
     * Saves the configuration when it is enabled, otherwise deletes it.
     * @param data configuration to persist
     */
    public void persistConfiguration(NativeAdsData data){
        RuntimeExceptionDao<NativeAdsData,String> dao = getDao();

        if(data.isEnabled()){
            dao.createOrUpdate(data);
        } else {
            dao.delete(data);
        }
    }
    /**
     * do not return null
     */
    @NonNull
    public NativeAdsData getConfiguration(@NonNull String targetStarter) {
        List<NativeAdsData> Data = null;
        try {
            Data = getDao()
                    .queryBuilder()
                    .where().eq("target_starter",targetStarter)
                    .query();
        } catch (SQLException e) {
            Logger.e(TAG, "getConfiguration - unexpected error", e);
        }
        return (null != Data && !Data.isEmpty())?Data.get(0):createDefaultConfiguration(targetStarter);
    }

    /**
     * Default for a starter with no stored row: disabled, with no ad type, and built fresh on
     * every call.
     */
    @NonNull
    private NativeAdsData createDefaultConfiguration(String targetStarter){
        NativeAdsData data = new NativeAdsData();
        data.setEnabled(false);
        data.setTargetStarter(targetStarter);
        data.setAdType(null);
        return data;
    }

}
