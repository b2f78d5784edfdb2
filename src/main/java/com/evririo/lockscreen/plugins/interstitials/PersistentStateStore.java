/*
 * Storage contract for PersistentState: save a state, and look one up by trigger, which may return
 * null.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

interface PersistentStateStore {
    void save(@NonNull PersistentState previousState);

    @Nullable
    PersistentState findById(String trigger);
}
