/*
 * Builds the form fields for the gallery list request as a plain string map that GalleryApi sends
 * as a Retrofit field map. create() takes the identity manager's transport parameters, lets
 * CustomizationConnector append device info to that same list, and copies the result into a new
 * map.
 */
package com.evririo.lockscreen.plugins.startergallery.model;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.transport.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helps to serialise HTTP POST request, to be performed to fetch gallery items.
 */
public class ApiRequest extends HashMap<String, String> {

    /**
     * Pairs are put in list order, so when a name repeats, the later value replaces the earlier
     * one.
     */
    private ApiRequest(List<NameValuePair> nvp) {
        for (NameValuePair pair: nvp) {
            put(pair.getName(), pair.getValue());
        }
    }

    @WorkerThread
    public static ApiRequest create(Context context) {
        ArrayList<NameValuePair> nvp = IdentityManager.getInstance().getTransportParams();
        // Device info is added to the list before it is turned into a map, so those pairs become
        // form fields too.
        CustomizationConnector.addDeviceInfo(nvp, context);
        return new ApiRequest(nvp);
    }
}
