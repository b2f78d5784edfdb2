/*
 * Holds four boolean feature switches for native ads as suppliers, so the value is read through
 * the supplier at each call rather than fixed when the object is built. The Context constructor
 * builds them from boolean preferences keyed by string resources, and passes the same provisioned
 * filter to each one. The second constructor takes suppliers directly. Only the retry-report
 * switch has a getter.
 */
package com.evririo.lockscreen.plugins.ads;

import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.google.common.base.Supplier;

/**
 * Holds the feature switches of Native ads.
 */
public class NativeAdTracker {
    private final Supplier<Boolean> cacheEnabled;
    private final Supplier<Boolean> retryReportEnabled;
    private final Supplier<Boolean> autoplayWifiEnabled;
    private final Supplier<Boolean> autoplayCellularEnabled;

    public NativeAdTracker(Context context) {
        // Defaults are false for cache, retry report and cellular autoplay, and true for Wi-Fi
        // autoplay. The argument order must match the four-supplier constructor below.
        this(PreferenceFactory.booleanPreference(context, R.string.native_ads_cache_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.native_ads_retry_report_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.native_ads_autoplay_wifi_enable_key, true, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.native_ads_autoplay_cellular_enable_key, false, DebouncedQueues.provisionedFilter));
    }

    /**
     * Lets callers pass any suppliers, for example fixed values, instead of preference-backed
     * ones.
     */
    public NativeAdTracker(Supplier<Boolean> cacheEnabled, Supplier<Boolean> retryReportEnabled, Supplier<Boolean> autoplayWifiEnabled, Supplier<Boolean> autoplayCellularEnabled) {
        this.cacheEnabled = cacheEnabled;
        this.retryReportEnabled = retryReportEnabled;
        this.autoplayWifiEnabled = autoplayWifiEnabled;
        this.autoplayCellularEnabled = autoplayCellularEnabled;
    }

    public boolean isRetryReportEnabled() {
        // Calls get() on every invocation and unboxes the result, so a supplier that returns null
        // makes this throw NullPointerException.
        return retryReportEnabled.get();
    }


}
