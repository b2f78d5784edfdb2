/*
 * Builds a list of the device's launcher apps and adds it, encrypted by ConsentCipher, to an
 * outgoing parameter list as the "apps" entry. Each call to syncInstalledApps first increments a
 * persistent counter. The list is sent only when the installed-apps setting is ON and the counter
 * has reached the threshold from settings, after which the counter is reset to 0.
 */
package com.evririo.lockscreen.userConsent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsListSyncer {
    public static final String TAG = AppsListSyncer.class.getSimpleName();

    private static String buildAppsList(Context context){
        List<AppInfo> apps = new ArrayList<>();
        // Queries launcher activities, not packages, so an app with two launcher activities gives
        // two entries.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(mainIntent, 0);
        // Sorts by display label, so the joined list comes out in label order.
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(manager));
        for (ResolveInfo curr : list) {
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = curr.activityInfo.packageName;
            appInfo.label = curr.loadLabel(manager).toString().replace("\n", " ").replace("\r", " ");
            // Strip any new lines from label
            apps.add(appInfo);
        }

        //comma separated list of "label:packageName"
        return TextUtils.join(",", apps);
    }

    /**
     * Example with threshold 3 and the setting ON: calls one and two store 1 and 2, and the third
     * stores 3, sends the list and resets to 0. The counter also grows while the setting is OFF or
     * ASK, so the first call after it turns ON may send at once.
     */
    public static void syncInstalledApps(List<NameValuePair> params, Context context){
        OnOffAsk installedAppsState = Application.getInstance().
                getSettings().installedAppsSettings.installedAppsState.get();
        int numberOfSync = Application.getInstance().getSettings().integerSettings.appsListSyncThreshold.get();
        // This file name is the one PreferenceManager.getDefaultSharedPreferences uses.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        int numberOfSyncActual = pref.getInt("number_of_sync", 0);
        SharedPreferences.Editor editor = pref.edit();
        numberOfSyncActual++;
        editor.putInt("number_of_sync", numberOfSyncActual);
        editor.apply();
        Logger.i(TAG, "AppsList number_of_sync: " + numberOfSyncActual);

        if (installedAppsState == OnOffAsk.ON && numberOfSyncActual >= numberOfSync) {
            String appsList = ConsentCipher.encrypt(AppsListSyncer.buildAppsList(context));
            params.add(new KeyValueEntry("apps", appsList));
            // Reuses the same editor, so this write replaces the incremented value stored above.
            editor.putInt("number_of_sync", 0);
            editor.apply();
            Logger.i(TAG, "AppsList number_of_sync: " + appsList);
        }
    }

    /**
     * Its toString gives the "label:packageName" form that TextUtils.join relies on, e.g. label
     * Notes with package a.b.notes gives "Notes:a.b.notes".
     */
    private static class AppInfo {
        public String packageName;
        public String label;

        @Override
        public String toString() {
            return label + ":" + packageName;
        }
    }
}
