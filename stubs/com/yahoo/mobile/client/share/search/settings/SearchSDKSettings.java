/*
 * Stand-in for the Yahoo search SDK (not served by any registry): its start-up settings. The stand-in has no
 * search service, so the settings take no effect.
 */
package com.yahoo.mobile.client.share.search.settings;

import com.yahoo.mobile.client.share.search.location.SearchLocationManager;
import com.yahoo.mobile.client.share.search.util.SafeSearchEnum;

public final class SearchSDKSettings {

    private SearchSDKSettings() {
    }

    /** Sets up the SDK with the settings; nothing to set up here. */
    public static void initializeSearchSDKSettings(Builder builder) {
    }

    public static class Builder {

        public Builder(String appKey) {
        }

        public Builder setSearchLocationManager(SearchLocationManager locationManager) {
            return this;
        }

        public Builder setVoiceSearchEnabled(boolean enabled) {
            return this;
        }

        public Builder setConsumptionModeEnabled(boolean enabled) {
            return this;
        }

        public Builder setSafeSearch(SafeSearchEnum safeSearch) {
            return this;
        }

        public Builder setDeveloperMode(boolean developerMode) {
            return this;
        }
    }
}
