/*
 * Reacts to DownloadManager completion broadcasts for the app's own upgrade download and passes
 * them to DownloadManagerDownloader. The receiver component is switched on through PackageManager
 * when a download is queued or resumed. It is switched off as soon as the matching broadcast
 * arrives, so it stays inactive between downloads.
 */
package com.evririo.lockscreen.agent;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evririo.lockscreen.utils.Logger;

public class DownloadManagerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = DownloadManagerBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // A missing extra yields 0, which isSameDownload always rejects.
        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        Logger.logFormat(TAG, "onReceive - intent = %s, id == %s", intent, id);

        // A fresh downloader restores the saved download id from preferences, and that id is what
        // the broadcast id is compared against.
        final DownloadManagerDownloader downloader = new DownloadManagerDownloader(context);
        if (downloader.isSameDownload(id)) {
            // Disabled before handling, so later broadcasts are ignored until the next download
            // enables the receiver again.
            disable(context);

            Logger.d(TAG, "onReceive() - received DOWNLOAD_COMPLETE from our download. id == " + id);
            downloader.onDownloadComplete();
        }
    }

    public static void enable(Context context) {
        changeReceiverMode2(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disable(Context context) {
        changeReceiverMode2(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * Sets the receiver's own component state by canonical class name; DONT_KILL_APP keeps the
     * app's process running while the setting changes.
     */
    private static void changeReceiverMode2(Context context, int newMode) {
        PackageManager packageManager = context.getPackageManager();

        final String pkgName = context.getApplicationContext().getPackageName();
        final String receiverName = DownloadManagerBroadcastReceiver.class.getCanonicalName();
        ComponentName componentName = new ComponentName(pkgName, receiverName);
        int oldComponentMode = packageManager.getComponentEnabledSetting(componentName);

        Logger.logFormat(TAG, "changeReceiverMode() - oldMode = %s, newMode = %s", oldComponentMode, newMode);
        //noinspection WrongConstant
        packageManager.setComponentEnabledSetting(componentName, newMode, PackageManager.DONT_KILL_APP);
    }
}
