/*
 * Background worker that runs the upgrade steps as queued work. A download request starts a
 * downloader, and its success or failure queues an install or a failure report back to this
 * service; a cleanup request wipes all downloader state. Each request is an intent whose integer
 * type selects the handler. A process-wide flag keeps a second download from starting while one is
 * underway, and only the install and failure handlers clear it.
 */
package com.evririo.lockscreen.agent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.start.server.recommender.model.UpgradeData;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpgradeService extends JobIntentService {

    private static final String TAG = UpgradeService.class.getSimpleName();

    /**
     * Static, so it is shared by all work in the process and starts false again in a new process.
     * It stays true after startDownload returns, through any background DownloadManager transfer,
     * until handleInstall or handleDownloadFailed clears it.
     */
    private static final AtomicBoolean upgradeRunning = new AtomicBoolean(false);

    /**
     * The type codes 0 to 3 used by these builders must match the cases in onHandleWork.
     */
    static Intent createDownloadIntent(Context context, UpgradeData upgradeData) {
        return new Intent(context, UpgradeService.class)
            .putExtra("intent_type_key", 0)
            .putExtra("extra_download_setter_key", upgradeData);
    }

    static Intent createInstallIntent(Context context, UpgradeData upgradeData, String filePath) {
        return new Intent(context, UpgradeService.class)
            .putExtra("intent_type_key", 1)
            .putExtra("extra_install_setter_key", upgradeData)
            .putExtra("extra_install_file_path_key", filePath);
    }

    static Intent createDownloadFailedIntent(final Context context, final UpgradeData upgradeData,
                                             final String message) {
        return new Intent(context, UpgradeService.class)
            .putExtra("intent_type_key", 2)
            .putExtra("extra_download_failed_setter_key", upgradeData)
            .putExtra("extra_download_failed_reason_key", message);
    }

    static Intent createCleanupIntent(Context context)
    {
        return new Intent(context, UpgradeService.class)
            .putExtra("intent_type_key", 3);
    }

    public static void enqueueWork(@NonNull final Intent work) {
        // JobIntentService needs the same job id for every enqueue of this class, so all work goes
        // through this one call with 1006.
        enqueueWork(Application.getInstance(), UpgradeService.class, 1006, work);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        Logger.d(TAG, "onHandleIntent - intent = " + intent);

        // A missing type gives -1, which falls through to the default assertion.
        final int intentType = intent.getIntExtra("intent_type_key", -1);
        switch (intentType) {
            case 0:
                Logger.d(TAG, "onHandleIntent() - download intent");
                handleDownload(intent);
                break;
            case 1:
                Logger.d(TAG, "onHandleIntent() - install intent");
                handleInstall(intent);
                break;
            case 2:
                Logger.d(TAG, "onHandleIntent() - download failed intent");
                handleDownloadFailed(intent);
                break;
            case 3:
                Logger.d(TAG, "onHandleIntent() - cleanup intent");
                handleCleanup(intent);
                break;
            default:
                Assert.assertTrueLegacy(false, "onHandleIntent() - unknown intent = " + intentType);
                break;
        }
    }

    private void handleDownload(Intent intent) {
        final Bundle extras = intent.getExtras();
        UpgradeData setter =
            (UpgradeData) extras.getSerializable("extra_download_setter_key");

        // compareAndSet sets the flag only if it was false, so a null extra or a running upgrade
        // just logs and starts nothing.
        if (setter != null && upgradeRunning.compareAndSet(false, true)) {
            final String appVersion = Application.getInstance().getAppInfo().getVersionName();

            Downloader downloader = AbstractDownloader.createDownloader(this);
            GA.getInstance(this).upgradeReporter.reportApkDownload(
                appVersion, setter.getVersionName(), setter.getUrl(), downloader.getName());
            // The file name is always update.apk. With the internal downloader the whole transfer
            // runs here on the work thread; with DownloadManager the transfer goes on after this
            // returns.
            downloader.startDownload(setter, "update.apk");

        } else {
            Logger.logFormat(TAG, "onHandleDownloadIntent - skipping upgrade: isUpgradeRunning=%s data=%s", upgradeRunning, setter);
        }
    }

    private void handleInstall(Intent intent) {
        // Held true for the whole install and cleared once install2 returns, whatever its outcome.
        upgradeRunning.set(true);

        final String path = intent.getStringExtra("extra_install_file_path_key");
        UpgradeData setter =
            (UpgradeData) intent.getSerializableExtra("extra_install_setter_key");

        final PackageInstaller packageInstaller = new PackageInstaller(this, setter);

        Logger.logFormat(TAG, "installing apk from %s", path);
        packageInstaller.install2(new File(path));

        upgradeRunning.set(false);
    }

    private void handleDownloadFailed(Intent intent) {
        UpgradeData setter =
            (UpgradeData) intent.getSerializableExtra("extra_download_failed_setter_key");
        String message = intent.getStringExtra("extra_download_failed_reason_key");
        final String appVersion = Application.getInstance().getAppInfo().getVersionName();
        GA.getInstance(this).upgradeReporter.reportUpgradeFailed(appVersion, setter.getVersionName(), message);

        // Clearing the flag lets the next download request start a fresh attempt.
        upgradeRunning.set(false);
    }

    private void handleCleanup(Intent intent) {
        // The intent carries nothing else; cleanupAll2 resets both downloaders' saved state and
        // files.
        AbstractDownloader.cleanupAll2(this);
    }
}
