/*
 * Builds an immutable snapshot of the app's version and install flags. create reads the version
 * code and name from the package manager, and falls back to caller-supplied or fixed values when
 * that fails. It keeps the ApplicationInfo so the flag and target SDK getters can read it later,
 * and passes the flavor string through unchanged.
 */
package com.evririo.lockscreen.utils.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evririo.lockscreen.utils.Logger;

/**
 * Wrapper class for application information.
 */
public class AppInfo {
    /**
     * Holds either the installed package's version code or the fallback chosen in create, and is
     * never read from the system again.
     */
    private final int versionCode;
    private final String versionName;

    private final String flavor;

    private final ApplicationInfo applicationInfo;

    /**
     * Package values win when the lookup succeeds, and the arguments survive only if the package
     * name is not found. Any other failure yields code 1 and name "1.0". For example, arguments
     * (7, "2.3") become (1, "1.0") in that case, but stay (7, "2.3") on NameNotFoundException.
     */
    public static AppInfo create(Context context, int versionCodeArg, String versionNameArg, String flavor) {
        String versionName = versionNameArg;
        int versionCode = versionCodeArg;
        // Values used when reading the package info fails with an unexpected error
        int packageVersionCode = 1;
        String packageVersionName = "1.0";

        // Read outside the try, so the flags are kept whichever branch is taken.
        ApplicationInfo appInfo = context.getApplicationInfo();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageVersionCode = packageInfo.versionCode;
            packageVersionName = packageInfo.versionName;

            Logger.d("AppInfo", "createAppInfo() - version code = " + packageVersionCode);
            versionName = packageVersionName;
            versionCode = packageVersionCode;
        } catch (PackageManager.NameNotFoundException exc) {
            Logger.d("AppInfo", "createAppInfo() - exception thrown! " + exc);
        } catch (Throwable ignored) {
            versionName = packageVersionName;
            versionCode = packageVersionCode;
            Logger.d("AppInfo", "No app version found!");
        }
        return new AppInfo(
                versionCode,
                versionName,
                appInfo,
                flavor);
    }

    private AppInfo(int versionCode, String versionName, ApplicationInfo applicationInfo, String flavor) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.applicationInfo = applicationInfo;
        this.flavor = flavor;
    }

    /**
     * Returns the overall version number for this application.
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Returns the representative version name of the application, for display to the user.
     */
    public String getVersionName() {
        return versionName;
    }

    public boolean isSystem() {
        // Bit test on the flags word, true whenever FLAG_SYSTEM is set, whatever the other bits
        // are.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public boolean isPersistent() {
        return (applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0;
    }

    public int getTargetSdkVersion() {
        return applicationInfo.targetSdkVersion;
    }

    @Override
    public String toString() {
        return "versionCode=" + getVersionCode() +
                ", versionName=" + getVersionName() +
                ", system=" + isSystem() +
                ", persistent=" + isPersistent() +
                ", targetSdk=" + getTargetSdkVersion();
    }

    public String getFlavor() {
        return flavor;
    }
}
