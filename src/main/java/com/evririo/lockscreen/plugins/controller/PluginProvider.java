package com.evririo.lockscreen.plugins.controller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.settings.SettingItem;

import java.util.List;

/**
 * Lookup contract for plugins: get one plugin by id, where both the id and the result may be null,
 * and get a data call that yields the list of setting items and declares only RuntimeException as
 * its failure type.
 */
public interface PluginProvider {
    @Nullable
    ILockScreenPlugin getPluginById(@Nullable String pluginId);

    /**
     * Gets setting items.
     */
    @NonNull
    DataCall<List<SettingItem>, RuntimeException> loadPluginInterfaces();
}
