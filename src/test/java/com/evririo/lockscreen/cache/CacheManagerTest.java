package com.evririo.lockscreen.cache;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.userConsent.OnOffAsk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings the callers read under their own names (groups of CacheManager) give the defaults
 * of the settings they stand for.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void callerNamesReadTheirSettingsDefaults() {
        CacheManager settings = Application.getInstance().getSettings();
        Resources res = Application.getInstance().getResources();

        assertEquals(res.getBoolean(R.bool.statistics_reporting_enabled_def_value), settings.reporting.syncEnabled.get());
        assertEquals(res.getString(R.string.native_magazine_api_reporting_default), settings.reporting.reportUrl.get());
        assertEquals(res.getInteger(R.integer.statistics_db_cache_size_def_value), (int) settings.statistics.cacheLimit.get());
        assertEquals(res.getString(R.string.network_check_address), settings.networkSettings.pingAddress.get());
        assertEquals(res.getInteger(R.integer.user_consent_min_minutes_until_show_def_value),
                (int) settings.integerSettings.userConsentDelayMinutes.get());
        assertEquals(OnOffAsk.OFF, settings.installedAppsSettings.installedAppsState.get());
        assertEquals(res.getBoolean(R.bool.enable_flac_media_files), settings.musicSettings.showAllMedia.get());
        assertEquals(res.getBoolean(R.bool.enable_alarm_widget_functionality), settings.widgetSettings.musicWidgetEnabled.get());
        assertEquals(res.getBoolean(R.bool.new_window_use_external_browser), settings.webViewSettings.allowPopups.get());
        assertEquals(res.getBoolean(R.bool.new_window_use_external_browser), settings.featureSettings.magazineSetting.get());
        assertEquals(res.getInteger(R.integer.starter_close_timeout_millis),
                (int) settings.specialConfig.starterCloseTimeoutMillis.get());
    }
}
