/*
 * Groups the listener interface for placement availability and visibility callbacks.
 */
package com.cyratra.android.api;

public class PlacementEvents {
    public interface PlacementListener {

        void onPlacementAvailable();

        void onPlacementVisible();
    }
}
