package com.evririo.lockscreen.plugins.ads;

import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.PreferenceFactory;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.google.common.base.l;

/**
 * Holds the feature switches of Native ads.
 */
public class NativeAdTracker {
    private final l<Boolean> cacheEnabled;
    private final l<Boolean> retryReportEnabled;
    private final l<Boolean> autoplayWifiEnabled;
    private final l<Boolean> autoplayCellularEnabled;

    public NativeAdTracker(Context context) {
        // Each switch is a boolean preference read through DebouncedQueues.provisionedFilter.
        // Defaults: cache off, retry report off, autoplay on Wi-Fi on, autoplay on cellular off.
        this(PreferenceFactory.booleanPreference(context, R.string.native_ads_cache_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.native_ads_retry_report_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.native_ads_autoplay_wifi_enable_key, true, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.native_ads_autoplay_cellular_enable_key, false, DebouncedQueues.provisionedFilter));
    }

    /**
     * Takes the four switches directly instead of building them from preferences.
     */
    public NativeAdTracker(l<Boolean> cacheEnabled, l<Boolean> retryReportEnabled, l<Boolean> autoplayWifiEnabled, l<Boolean> autoplayCellularEnabled) {
        this.cacheEnabled = cacheEnabled;
        this.retryReportEnabled = retryReportEnabled;
        this.autoplayWifiEnabled = autoplayWifiEnabled;
        this.autoplayCellularEnabled = autoplayCellularEnabled;
    }

    public boolean isRetryReportEnabled() {
        return retryReportEnabled.get();
    }


}
