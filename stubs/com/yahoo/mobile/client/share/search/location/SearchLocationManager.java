/*
 * Stand-in for the Yahoo search SDK (not served by any registry): the location source of its local results.
 * The stand-in has no search service, so it reads no location.
 */
package com.yahoo.mobile.client.share.search.location;

import android.content.Context;

public class SearchLocationManager {

    public SearchLocationManager(Context context) {
    }
}
