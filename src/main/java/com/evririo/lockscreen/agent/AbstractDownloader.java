/*
 * Fetches an upgrade APK and hands the result to UpgradeService, while subclasses do the transfer
 * itself. createDownloader picks the DownloadManager subclass when isDownloadManagerAvailable is
 * true, otherwise the internal one. Each instance restores the last saved upgrade data, file name
 * and subclass state in its constructor. startDownload compares that saved state with the new
 * request to decide whether to install, resume or start over. Both subclasses use one preferences
 * file and the same base keys, so only one download's state is kept at a time.
 */
package com.evririo.lockscreen.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.start.server.recommender.model.UpgradeData;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

abstract class AbstractDownloader implements Downloader {
    private static final String TAG = AbstractDownloader.class.getSimpleName();

    @NonNull
    public static Downloader createDownloader(final Context context)
    {
        if (DownloadManagerDownloader.isDownloadManagerAvailable()) {
            Logger.d(TAG, "Downloading using Android's DownloadManager");
            return new DownloadManagerDownloader(context);
        } else {
            Logger.d(TAG, "Downloading using internal downloader");
            return new InternalDownloader(context);
        }
    }

    /**
     * Cleans up with every subclass, whichever one started the download. Both are constructed
     * before either cleans up, so each restores the file name and its own extra state first.
     * Building and cleaning them one at a time would leave the second with the shared keys already
     * removed and nothing to restore.
     */
    public static void cleanupAll2(Context context)
    {
        Logger.d(TAG, "cleanupAll() - starting cleanup");

        // we need to cleanup all previous downloads. so create all different downloaders and let each perform its own cleanup
        List<AbstractDownloader> downloaders = new ArrayList<>();
        downloaders.add(new DownloadManagerDownloader(context));
        downloaders.add(new InternalDownloader(context));

        for (AbstractDownloader downloader : downloaders) {
            downloader.cleanup();
        }
    }

    protected enum DownloadStatus {
        DOWNLOAD_ALREADY_COMPLETED,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_NEW
    }

    private final SharedPreferences mSharedPreferences;

    protected final Context mContext;
    protected UpgradeData upgradeData;
    protected String mFileName;

    /**
     * restoreState calls the abstract loadExtraState here, before the subclass constructor body
     * runs, so any subclass field it sets must have no initializer, or that initializer would
     * overwrite the restored value.
     */
    protected AbstractDownloader(final Context context)
    {
        mContext = context;

        mSharedPreferences = mContext.getSharedPreferences("upgrade_shared_preferences", Context.MODE_PRIVATE);
        restoreState();
    }

    @Override
    public void startDownload(UpgradeData upgradeData, String filename) {
        // Set before determineStatus2 because the file path, used both for the existence check and
        // for cleanup, is built from mFileName.
        mFileName = filename;

        DownloadStatus status = determineStatus2(upgradeData);
        switch (status) {
            case DOWNLOAD_ALREADY_COMPLETED:
                Logger.d(TAG, "saved apk passed all tests. Installing...");
                // Installs with the restored upgradeData, which has the same URL as the request.
                onDownloadSucceeded2();
                break;
            case DOWNLOAD_NEW:
                Logger.d(TAG, "No valid download found. Starting new download");
                // Clears the saved keys and the subclass state and deletes any file at the new
                // path. The new data is stored only afterwards, so startNewDownload and its
                // saveState use it.
                cleanup();
                this.upgradeData = upgradeData; // make it ready for use for download start
                Logger.logFormat(TAG, "downloading from %s to %s", this.upgradeData.getUrl(), getDownloadFilePath());
                startNewDownload();
                break;
            case DOWNLOAD_IN_PROGRESS:
                Logger.d(TAG, "Download is already in progress. resuming...");
                resumeDownload2();
                break;
            default:
                Assert.assertTrueLegacy(false, "unknown status = " + status + ". Doing nothing!");
                break;
        }
    }

    /**
     * Returns NEW unless a file already exists at the download path and the restored data's URL
     * string equals the request's; only then is the subclass asked. Example: saved URL .../a.apk
     * and requested URL .../b.apk gives NEW even with the file present.
     */
    private DownloadStatus determineStatus2(UpgradeData upgradeData)
    {
        final File file = new File(getDownloadFilePath());
        DownloadStatus status = DownloadStatus.DOWNLOAD_NEW;

        boolean savedFileExists = file.exists();
        Logger.logFormat(TAG, "determineStatus() - savedFileExists = %s, mSetterData = %s", savedFileExists, this.upgradeData != null);
        if (savedFileExists && this.upgradeData != null) {
            String currentUrl = this.upgradeData.getUrl().toString();
            String newUrl = upgradeData.getUrl().toString();

            Logger.logFormat(TAG, "determineStatus() - currentUrl = %s, newUrl = %s", currentUrl, newUrl);

            // check if already downloaded. else check if download in progress
            if (newUrl.equals(currentUrl)) {
                status = checkDownloadStatus();
            }
        }

        return status;
    }

    // persist the upgrade data, file name and downloader specific state
    protected void saveState() {
        final String jsonSetter = new Gson().toJson(upgradeData);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("download_Setter_key", jsonSetter);
        editor.putString("download_file_name_key", mFileName);

        // Subclass keys go into this same editor, so one apply writes them together with the base
        // keys.
        saveExtraState(editor);

        editor.apply();
    }

    protected void restoreState() {
        String jsonSetter = mSharedPreferences.getString("download_Setter_key", null);
        // The file name is read only when upgrade data was saved. Otherwise upgradeData and
        // mFileName keep their prior values, while the subclass state is loaded either way.
        if (jsonSetter != null) {
            upgradeData = new Gson().fromJson(jsonSetter, UpgradeData.class);
            mFileName = mSharedPreferences.getString("download_file_name_key", "");
        }

        loadExtraState(mSharedPreferences);
    }

    private void cleanup() {
        Logger.d(TAG, "cleanup() - performing cleanup");

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove("download_Setter_key");
        editor.remove("download_file_name_key");

        clearExtraState(editor);

        editor.apply();

        final File file = new File(getDownloadFilePath());
        if (file.exists()) {
            final boolean delete = file.delete();
            Logger.d(TAG, "cleanup() - deleting file. was deleted = " + delete);
        }
    }

    /**
     * State is saved before the install is queued, so a later startDownload with the same URL can
     * find this download and go straight to install.
     */
    protected void onDownloadSucceeded2()
    {
        saveState();
        Logger.d(TAG, "onDownloadSucceeded() - calling UpgradeService to install");
        UpgradeService.enqueueWork(UpgradeService.createInstallIntent(mContext, upgradeData, getDownloadFilePath()));
    }

    /**
     * Cleanup runs first, deleting the partial file and saved state so the next attempt starts as
     * NEW. upgradeData itself is not cleared and still goes into the failure intent.
     */
    protected void onDownloadFailed2(String message)
    {
        cleanup();
        Logger.d(TAG, "onDownloadFailed() - calling UpgradeService to report failure");
        UpgradeService.enqueueWork(UpgradeService.createDownloadFailedIntent(mContext, upgradeData, message));
    }

    /**
     * Hooks for subclass-only keys, called from saveState, cleanup and restoreState in that order
     * of declaration.
     */
    protected abstract void saveExtraState(SharedPreferences.Editor editor);
    protected abstract void clearExtraState(SharedPreferences.Editor editor);
    protected abstract void loadExtraState(SharedPreferences sharedPreferences);

    protected abstract DownloadStatus checkDownloadStatus();
    protected abstract void startNewDownload();
    protected abstract void resumeDownload2();

    protected abstract String getDownloadFilePath();
}
