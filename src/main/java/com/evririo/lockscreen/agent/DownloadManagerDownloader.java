/*
 * Runs the upgrade download through the system DownloadManager and keeps its download id in the
 * shared preferences as extra state. startNewDownload enables the completion receiver, queues the
 * request into the app's external files directory and saves state. When the broadcast arrives,
 * onDownloadComplete reads the download's status and ends in the base class's success or failure
 * handler. Later startDownload calls map DownloadManager's status for the saved id onto the base
 * statuses; an id of 0 means no download is tracked.
 */
package com.evririo.lockscreen.agent;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.CursorUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;

import java.io.File;
import java.net.URL;

/**
 * Downloads the upgrade APK using Android's DownloadManager.
 */
final class DownloadManagerDownloader extends AbstractDownloader {

    private static final String TAG = DownloadManagerDownloader.class.getSimpleName();

    /**
     * check whether it is possible to use DownloadManager to download APKs
     * @return true if possible, false otherwise
     */
    public static boolean isDownloadManagerAvailable() {

        // check if external storage is available
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // need to check if WRITE_EXTERNAL_STORAGE had permissions
        final boolean hasWriteExternalStoragePermission = PermissionChecker.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // need to check if READ_EXTERNAL_STORAGE had permissions
        final boolean hasReadExternalStoragePermission = PermissionChecker.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        // True only when external storage is mounted and both storage permissions are granted;
        // otherwise createDownloader falls back to the internal downloader.
        return externalStorageAvailable && hasReadExternalStoragePermission && hasWriteExternalStoragePermission;
    }

    /**
     * Id returned by DownloadManager.enqueue, or 0 when none. It has no initializer because
     * loadExtraState sets it during the superclass constructor, and an initializer would reset it
     * afterwards.
     */
    private long downloadId;

    public DownloadManagerDownloader(final Context context)
    {
        super(context);
    }

    @Override
    protected final DownloadStatus checkDownloadStatus()
    {
        DownloadStatus status = DownloadStatus.DOWNLOAD_NEW; // if no downloadId this is the default status
        Logger.logFormat(TAG, "isFileComplete() - mid = %s, DOWNLOAD_DEFAULT_ID = %s", downloadId, 0L);
        // With id 0 this downloader queued nothing, so an existing file counts as NEW and is
        // replaced.
        if (downloadId != 0) {
            // get status from DownloadManager
            status = queryDownloadStatus();
        }

        return status;
    }

    @Override
    protected final void startNewDownload()
    {
        final URL url = upgradeData.getUrl();
        Resources resources = mContext.getResources();

        // The destination is relative to the external files directory, with no subdirectory, and
        // must match getDownloadFilePath. Roaming is refused, and the download is kept out of the
        // Downloads app's list.
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()))
            .setAllowedOverRoaming(false)
            .setDestinationInExternalFilesDir(mContext, null, File.separator + mFileName)
            .setVisibleInDownloadsUi(false);

        // hide download notifications if possible
        if (canDownloadWithoutNotification()) {
            // DownloadManager accepts a hidden notification only from apps holding
            // DOWNLOAD_WITHOUT_NOTIFICATION, hence the check; otherwise a titled notification is
            // shown.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        } else {
            // set title because this is visible to user
            request
                .setTitle(resources.getString(R.string.upgrade_download_notification_title))
                .setDescription(resources.getString(R.string.upgrade_download_notification_description))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }

        // Wi-Fi only both limits the network type and disallows metered networks.
        if (upgradeData.isWifiOnly()) {
            Logger.d(TAG, "startDownload() - allowed networks - WiFi only");
            request
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverMetered(false);
        }

        // enable broadcast receiver to be notified when download is complete
        DownloadManagerBroadcastReceiver.enable(mContext);

        // The receiver is enabled before enqueue so that a fast completion is not missed. The id
        // is set before saveState, which writes it through saveExtraState.
        downloadId = getDownloadManager().enqueue(request);
        Logger.d(TAG, "startDownload() - queued download with DownloadManager");

        // save that we are delegating download to DownloadManager
        saveState();
    }

    // downloads without a notification when the permission is granted
    private boolean canDownloadWithoutNotification() {
        return PermissionChecker.getInstance().hasPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
    }

    @Override
    protected final void resumeDownload2() {
        // enable download complete intent, so we wouldn't miss it
        Logger.d(TAG, "resumeDownload() - enabling receiver to get download complete from DownloadManager");
        // Nothing is queued again; DownloadManager continues the transfer itself, and only the
        // receiver needs switching back on.
        DownloadManagerBroadcastReceiver.enable(mContext);
    }

    @Override
    protected final void loadExtraState(SharedPreferences sharedPreferences) {
        downloadId = sharedPreferences.getLong("download_id_key", 0);
    }

    @Override
    protected final void saveExtraState(SharedPreferences.Editor editor) {
        editor.putLong("download_id_key", downloadId);
    }

    @Override
    protected final void clearExtraState(SharedPreferences.Editor editor) {
        // Removing the id from DownloadManager drops that download and its file. Resetting it to 0
        // makes isSameDownload reject any later broadcast for it.
        if (downloadId != 0) {
            getDownloadManager().remove(downloadId);
            downloadId = 0;
        }

        editor.remove("download_id_key");
    }

    @Override
    @NonNull
    protected final String getDownloadFilePath()
    {
        // Example: with mFileName update.apk this is the external files directory followed by
        // /update.apk, the same place startNewDownload sends the file.
        return mContext.getExternalFilesDir(null) + File.separator + mFileName;
    }

    /**
     * Called from {@link DownloadManagerBroadcastReceiver} to check if broadcast intent is for
     * this download
     * @param id download id from the broadcast
     * @return true if the provided id is the same as of this download
     */
    public boolean isSameDownload(long id) {

        Logger.logFormat(TAG, "isSameDownload - mDownloadId == %s, id == %s", downloadId, id);
        // 0 is excluded, so a broadcast without an id never matches.
        return downloadId != 0 && downloadId == id;
    }

    /**
     * Called from {@link DownloadManagerBroadcastReceiver} to inform that there is new download
     * completion event
     */
    public void onDownloadComplete() {

        // Reads the current row for the saved id. Statuses other than successful or failed lead to
        // no handler call here.
        Cursor cursor = CursorUtils.nonNull(getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId)));
        try {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    final File file = new File(getDownloadFilePath());
                    // make the APK world-readable
                    final Process chmod = Runtime.getRuntime().exec("chmod 644 "
                        + file.getAbsolutePath());
                    // waitFor blocks until the chmod process ends, so the mode is set before the
                    // install is queued.
                    chmod.waitFor();

                    onDownloadSucceeded2();
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    // The failure message carries DownloadManager's numeric reason; for example,
                    // reason 404 becomes DownloadManager_error=404.
                    onDownloadFailed2("DownloadManager_error=" + reason);
                }
            } else {
                Logger.d(TAG, "onDownloadManagerFinished() - empty download result.");
            }
        } catch (Exception e) {
            // Any exception, including one from chmod, is only logged, so in that case neither
            // success nor failure is reported.
            Logger.e(TAG, "onDownloadManagerFinished", e);
        } finally {
            cursor.close();
        }
    }

    private DownloadManager getDownloadManager()
    {
        return (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Maps successful to ALREADY_COMPLETED, and running, paused or pending to IN_PROGRESS. Failed,
     * any other status, or no row for the id gives NEW.
     */
    private DownloadStatus queryDownloadStatus()
    {
        DownloadManager manager = getDownloadManager();

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        DownloadStatus status = DownloadStatus.DOWNLOAD_NEW;
        Cursor cursor = CursorUtils.nonNull(manager.query(query));
        try {
            if (cursor.moveToFirst()) {
                switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {

                    case DownloadManager.STATUS_SUCCESSFUL:
                        Logger.d(TAG, "checkDownloadInProgressStatus() - download was already done");
                        status = DownloadStatus.DOWNLOAD_ALREADY_COMPLETED;
                        break;
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                        Logger.d(TAG, "checkDownloadInProgressStatus() - download is still in progress");
                        status = DownloadStatus.DOWNLOAD_IN_PROGRESS;
                        break;
                    default:
                        Logger.d(TAG, "checkDownloadInProgressStatus() - download failed/invalid. need to restart");
                        break;
                }
            }
        } finally {
            cursor.close();
        }

        return status;
    }

    @Override
    public String getName() {
        // Name passed to the download report in UpgradeService.
        return "DownloadManager";
    }
}
