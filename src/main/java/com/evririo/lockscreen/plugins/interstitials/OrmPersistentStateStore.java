/*
 * Stores PersistentState rows through ORMLite, keyed by trigger. save creates or updates the row
 * and logs whether it was created or updated and how many rows changed. findById looks a row up by
 * primary key. The DAO comes from the application's persistence manager and is taken from the
 * supplier on each call; RuntimeExceptionDao raises SQL failures as runtime exceptions.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

class OrmPersistentStateStore implements PersistentStateStore {
    private static final String TAG = OrmPersistentStateStore.class.getSimpleName();

    private final com.google.common.base.Supplier<RuntimeExceptionDao<PersistentState, String>> daoSupplier;

    public OrmPersistentStateStore() {
        daoSupplier =
                Application.getInstance().getPersistencyManager().getDaoProvider(PersistentState.class);
    }

    @Override
    public void save(@NonNull final PersistentState previousState) {
        final RuntimeExceptionDao<PersistentState, String> dao = daoSupplier.get();
        Dao.CreateOrUpdateStatus createOrUpdateStatus = dao.createOrUpdate(previousState);
        Logger.log(TAG, "update: data=%s new=%s updated=%s rows=%s", previousState, createOrUpdateStatus.isCreated(), createOrUpdateStatus.isUpdated(), createOrUpdateStatus.getNumLinesChanged());
    }

    @Nullable
    @Override
    public PersistentState findById(final String trigger) {
        RuntimeExceptionDao<PersistentState, String> persistentStateDao = daoSupplier.get();
        // ORMLite returns null when no row has this trigger.
        return persistentStateDao.queryForId(trigger);
    }
}
