package com.brilerex.plugin.util;

import android.net.Uri;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

/**
 * Addresses of the app's web pages.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @param versionName the app version that the message is for
     * @return the address of the page that tells what is new in the version (setting {@code launch_message_url})
     */
    public static String getLaunchMessageUrl(String versionName) {
        return Uri.parse(Application.getInstance().getString(R.string.launch_message_url)).buildUpon()
                .appendQueryParameter("version", versionName)
                .build()
                .toString();
    }
}
