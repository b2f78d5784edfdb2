package com.evririo.lockscreen.plugins.interstitials;

import android.support.annotation.NonNull;

import com.evririo.start.server.recommender.model.InterstitialData;

import java.util.List;

/**
 * Interstitials DB abstraction at InterstitialData objects level.
 */
interface InterstitialStore {

    /**
     * Create or update param data.
     */
    void save(@NonNull InterstitialData data);

    /**
     * Removes the entry keyed by trigger. A trigger that is not stored leaves the store unchanged.
     */
    void delete(final String trigger);

    /**
     * Load all InterstitialData from the DB.
     */
    List<InterstitialData> loadAll();
}
