/*
 * Stand-in for the recommendation SDK's mediation helper (not in the tree, no registry serves it): reads the
 * parameters a mediation network passes to the Placement.
 */
package com.cyratra.android.utils;

import android.text.TextUtils;

import com.cyratra.android.Placement;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public final class MediationUtils {

    /**
     * Extras that describe the placement itself rather than the request.
     */
    private static final String[] PLACEMENT_KEYS = {"publisher", "mode", "placement", "pageType", "pageUrl", "targetType"};

    private MediationUtils() {
    }

    /**
     * Adds the values of a server parameter, a JSON object or "key=value" pairs separated by ';'
     * or '&', to the extras.
     */
    public static void applyServerParameter(String parameter, Map<String, String> extras) {
        if (TextUtils.isEmpty(parameter)) {
            return;
        }
        final String trimmed = parameter.trim();
        if (trimmed.startsWith("{")) {
            try {
                final JSONObject json = new JSONObject(trimmed);
                final Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    extras.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                Logger.error("MediationUtils", "bad server parameter: " + parameter);
            }
            return;
        }
        for (String pair : trimmed.split("[;&]")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                extras.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Moves the extras that describe the placement onto it.
     */
    public static void applyMediationExtras(Placement placement, Map<String, String> extras) {
        for (String key : PLACEMENT_KEYS) {
            final String value = extras.remove(key);
            if (value != null) {
                placement.setProperty(key, value);
            }
        }
    }
}
