/*
 * Keeps the memory-usage and OSD-stats booleans in memory, read from the default shared
 * preferences. The constructor reads both and then registers for changes. A change to either key
 * re-reads both values; changes to any other key are ignored.
 */
package com.evririo.lockscreen.appservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.go.R;

import java.util.Arrays;
import java.util.List;

/**
 * Notify online updates regarding changes in memory usage and "OSD stats" settings.
 */
public class OsdStatsSettings implements SharedPreferences.OnSharedPreferenceChangeListener, AppService {
    private final SharedPreferences mPreferences;
    private final String osdStatsKey;
    private final String memoryUsageKey;
    /**
     * The only preference keys that trigger a refresh.
     */
    private final List<String> keys;

    private boolean memoryUsageEnabled;
    private boolean osdStatsEnabled;

    public boolean isMemoryUsageEnabled() {
        return memoryUsageEnabled;
    }

    public boolean isOsdStatsEnabled() {
        return osdStatsEnabled;
    }

    public OsdStatsSettings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);


        osdStatsKey = context.getString(R.string.setting_OSD_stats_key);
        memoryUsageKey = context.getString(R.string.setting_memory_usage_key);
        keys = Arrays.asList(memoryUsageKey, osdStatsKey);
        // Reads the values before registering, so the getters return stored values from the start
        // rather than the field defaults.
        update();
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void update() {
        // A missing preference counts as false.
        memoryUsageEnabled = mPreferences.getBoolean(memoryUsageKey, false);
        osdStatsEnabled = mPreferences.getBoolean(osdStatsKey, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (keys.contains(key)) {
            update();
        }
    }
}
