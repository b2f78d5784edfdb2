/*
 * Stand-in for the Yahoo search SDK (not served by any registry): its location settings.
 * The stand-in sends no location, so the updates are not tracked.
 */
package com.yahoo.mobile.client.share.search.settings;

public final class LocationSettings {

    private static final LocationSettings instance = new LocationSettings();

    private LocationSettings() {
    }

    /** The settings of the SDK. */
    public static LocationSettings getInstance() {
        return instance;
    }

    /** Starts location updates for local results; nothing here. */
    public void requestLocationUpdates() {
    }

    /** Stops location updates; nothing here. */
    public void removeLocationUpdateListener() {
    }
}
