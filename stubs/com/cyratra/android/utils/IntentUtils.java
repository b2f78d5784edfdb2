/*
 * Stand-in for the recommendation SDK's intent helper (not in the tree, no registry serves it): opens a URL
 * in the app that handles it.
 */
package com.cyratra.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {

    private IntentUtils() {
    }

    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | NullPointerException e) {
            Logger.error("IntentUtils", "cannot open " + url + ": " + e);
        }
    }
}
