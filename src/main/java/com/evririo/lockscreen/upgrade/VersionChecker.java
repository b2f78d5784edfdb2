package com.evririo.lockscreen.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.Application;

/**
 * Class, which checks if the upgrade is required.
 */
public class VersionChecker {

  /**
   * Not read anywhere in this class.
   */
  private static boolean upgradeFlag = true;
  private static int latestVersionCode = 0;
  private static int minimalVersionCode = 0;
  private static String savedVersionName;
  private static boolean versionCheckEnabled = false;

  /**
   * Checks if upgrade is required by user.
   * @return true if current version is less then the minimal version.
   */
  public static boolean isUpgradeRequired(Context ctx) {
    // With checks turned off, both queries report false whatever minimal or latest versions are
    // stored.
    if(!versionCheckEnabled) {
      return false;
    }
    int currentVersion = Application.getInstance().getAppInfo().getVersionCode();
    // 0 means no value is held in memory, so the stored preference is read instead. A missing
    // preference also reads as 0, and 0 is never greater than an installed versionCode, so no
    // upgrade is required.
    if (minimalVersionCode != 0) {
      return minimalVersionCode > currentVersion;
    }
    else {
      int minimalVersion = readIntPreference(ctx, "minimalVersion");
      return minimalVersion > currentVersion;
    }
  }

  /**
   * Checks if newer version is available (its versionCode is bigger than the current one)
   * @param ctx Context
   * @return true if available, false otherwise.
   */
  public static boolean isNewerVersionAvailable(Context ctx) {
    if(!versionCheckEnabled) {
      return false;
    }
    int currentVersion = Application.getInstance().getAppInfo().getVersionCode();
    // Same rule as isUpgradeRequired: 0 falls back to the stored "latestVersion", which defaults
    // to 0, meaning nothing newer is available.
    if (latestVersionCode != 0) {
      return latestVersionCode > currentVersion;
    }
    else {
      int latestVersion = readIntPreference(ctx, "latestVersion");
      return latestVersion > currentVersion;
    }
  }

  /**
   * Reads Integer value form the shared preferences.
   * @param context Context
   * @param name The name of preference.
   * @return The value or 0.
   */
  private static int readIntPreference(Context context, final String name) {
    // Uses the default preferences file of the context's package, the same file that
    // "minimalVersion" and "latestVersion" are read from.
    final SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(context);
    return sharedPreferences.getInt(name, 0);
  }

  public static String getSavedVersionName() {
    return savedVersionName;
  }

}
