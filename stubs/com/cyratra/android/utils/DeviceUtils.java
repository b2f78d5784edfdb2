/*
 * Stand-in for the recommendation SDK's device helper (not in the tree, no registry serves it): the device
 * id and the user agent sent with requests.
 */
package com.cyratra.android.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * @return the device's Android id, "" when there is none
     */
    public static String getDeviceId(Context context) {
        final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * @return the system's HTTP agent (or the given default), followed by the suffix
     */
    public static String getUserAgent(Context context, String defaultAgent, String suffix) {
        String agent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(agent)) {
            agent = defaultAgent == null ? "" : defaultAgent;
        }
        return TextUtils.isEmpty(suffix) ? agent : (agent + " " + suffix).trim();
    }
}
