/*
 * Installs a downloaded APK, first through PackageManager's hidden installPackage method found by
 * reflection, then through an install intent if that fails. The method lookup happens once per
 * class load in the static initializer, which keeps the error for logging when the lookup fails.
 * Version-specific URIs, intents and flags come from an InstallerHandler chosen by SDK level. Each
 * attempt and each failure is reported with the running app version and the target version.
 */
package com.evririo.lockscreen.agent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.UpgradeData;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Provides functionality of installing a package.
 */
class PackageInstaller {

    private static final String TAG = PackageInstaller.class.getSimpleName();
    /**
     * Null when the lookup failed, in which case installMethodError holds the cause.
     */
    private static final @Nullable Method installMethod;
    private static final @Nullable Exception installMethodError;

    static {
        Method ret = null;
        Exception err = null;
        try {
            // installPackage takes the observer as a hidden type, so that class must also be
            // loaded by name before the method can be found.
            Class<?> observerClass = Class.forName("android.content.pm.IPackageInstallObserver");
            ret = PackageManager.class.
                getMethod("installPackage", Uri.class, observerClass, Integer.TYPE, String.class);
        } catch (Exception e) {
            Logger.w(TAG, "clinit", e);
            err = e;
        }

        installMethod = ret;
        installMethodError = err;
    }

    private final Context mContext;
    private final UpgradeData upgradeData;

    public PackageInstaller(Context context, UpgradeData setter) {
        mContext = context;
        upgradeData = setter;
    }

    /**
     * A missing path, or one that is not a file, reports install_failed_file_not_found and stops.
     * Otherwise reflection is tried, and the intent path runs only if reflection fails. Each
     * attempt is reported before it runs and each failure after.
     */
    public void install2(final File file)
    {
        final String appVersion = Application.getInstance().getAppInfo().getVersionName();
        if (!isFileValid(file)) {
            Logger.e(TAG, "install: failed on checkFile: file=" + file);

            GA.getInstance(mContext).upgradeReporter
                    .reportUpgradeFailed(appVersion, upgradeData.getVersionName(), "install_failed_file_not_found");
            return;
        }

        GA.getInstance(mContext).upgradeReporter.reportUpgradeInstall(appVersion, upgradeData.getVersionName(), "reflection");

        if (installByReflection(file)) {
            Logger.d(TAG, "install() -  installByReflection success");
            return;
        }

        Logger.d(TAG, "install() -  installByReflection failure");
        GA.getInstance(mContext).upgradeReporter.reportUpgradeFailed(appVersion, upgradeData.getVersionName(), "install_failed");

        GA.getInstance(mContext).upgradeReporter.reportUpgradeInstall(appVersion, upgradeData.getVersionName(), "intent");
        if (installByIntent(file)) {
            Logger.d(TAG, "install() - installByIntent success");
            return;
        }

        Logger.w(TAG, "install() -  installByIntent failure");
        GA.getInstance(mContext).upgradeReporter.reportUpgradeFailed(appVersion, upgradeData.getVersionName(), "install_failed");
    }

    private boolean isFileValid(final File file) {
        return file.exists() && file.isFile();
    }

    private boolean installByReflection(final File file) {
        boolean success = false;

        if (installMethod == null) {
            Logger.i(TAG, "installByReflection - no install method: ", installMethodError);
        } else {
            PackageManager packageManager = mContext.getPackageManager();
            InstallerHandler installerHandler = createInstallerHandler2();
            @SuppressWarnings("WrongConstant")
            int flags = installerHandler.getInstallFlags();

            try {
                Uri packageUri = installerHandler.createInstallUri(file, mContext);
                // Passes a null observer and a null installer package name. Success means only
                // that the call returned without throwing, not that the install has finished.
                installMethod.invoke(packageManager, packageUri, null, flags, null);
                success = true;
            } catch (Exception e) {
                Logger.w(TAG, "installByReflection: ", e);
            }
        }

        return success;
    }

    private boolean installByIntent(final File file) {
        boolean success = false;

        // The URI here comes from AppUtils.getFileUri, not from the handler's createInstallUri
        // used by the reflective path.
        Uri uri = AppUtils.getFileUri(file, mContext);
        Intent installIntent = createInstallerHandler2().createInstallIntent(uri);
        try {
            // Success means only that startActivity did not throw.
            mContext.startActivity(installIntent);
            success = true;
        } catch (Exception e) {
            Logger.e(TAG, "installPackageUsingIntent", e);
        }

        return success;
    }

    private InstallerHandler createInstallerHandler2() {
        final InstallerHandler handler;

        // API 24 (N) and up gets NougatInstallerHandler; a new handler is built on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.d(TAG, "createInstallerHandler() - Nougat Installer handler!");
            handler = new NougatInstallerHandler();
        } else {
            Logger.d(TAG, "createInstallerHandler() - Marshmallow and lower Installer handler!");
            handler = new MarshmallowInstallerHandler();
        }

        return handler;
    }
}
