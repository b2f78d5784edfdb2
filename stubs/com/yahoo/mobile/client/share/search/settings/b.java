/*
 * Stand-in for the Yahoo search SDK (not served by any registry): its location settings (the SDK's own name, b).
 * The stand-in sends no location, so the updates are not tracked.
 */
package com.yahoo.mobile.client.share.search.settings;

public final class b {

    private static final b instance = new b();

    private b() {
    }

    /** The settings of the SDK. */
    public static b a() {
        return instance;
    }

    /** Starts location updates for local results; nothing here. */
    public void requestLocationUpdates() {
    }

    /** Stops location updates; nothing here. */
    public void removeLocationUpdateListener() {
    }
}
