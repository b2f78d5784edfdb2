/*
 * Reacts to package-added broadcasts while the locker is enabled, sorting the new package by its
 * name. A package that starts with "com.evririo.lockscreen.theme." or ends with ".dynamictheme",
 * and that ThemeManager accepts, is applied and the locker opened when it is a fresh install that
 * differs from the preferred theme. A name starting with "com.evririo.lockscreen.plugins" is
 * launched and reported, and RSS plugins also enqueue a feed import. Other packages are ignored.
 */
package com.evririo.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.evririo.lockscreen.plugins.rss.serverRSS.RssProviderIntentService;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.utils.Logger;

public class ThemePluginInstalledBroadcastReceiver
    extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (!Application.getInstance().isLockerEnabled())
        {
            // don't handle anything, if locker is disabled
            return;
        }
        Logger.d(ThemePluginInstalledBroadcastReceiver.class.getSimpleName(), "onReceive: intent=" + intent);
        if ((action != null) && action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
        {
            // Stays empty when the intent has no data URI; an empty name matches none of the
            // branches below, so nothing happens.
            String packageName = "";

            if (intent.getData() != null)
                packageName = intent.getData().getSchemeSpecificPart();

            // package name of just-installed application.
            final ThemeManager themeManager = Application.getInstance().getThemeManager();

            // installed application is some theme
            if (packageName.startsWith("com.evririo.lockscreen.theme.")
                    && themeManager.isValidTheme(packageName))
            {
                final String preferredTheme = themeManager.getPreferredTheme();
                // Installing the theme that is already preferred, or having no preferred theme,
                // skips applying and reporting but still reaches onThemePackageInstalled.
                if (preferredTheme != null && !preferredTheme.equalsIgnoreCase(packageName))
                {
                    // EXTRA_REPLACING is true for an update of an installed package; updates are
                    // reported but not applied.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                    {
                        themeManager.applyTheme(packageName, context.getApplicationContext(), true);

                        final Intent intentToLaunch = new Intent(context, LockerActivity.class);
                        intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentToLaunch);
                    }
                    GA.getInstance(context).reportThemeInstalled(ThemeManager.themeNameFromPackage(packageName));
                }
                // Called for every valid theme package, whatever the preferred-theme and replacing
                // checks decided.
                themeManager.onThemePackageInstalled(packageName);
            }
            // install new dynamic theme
            else if (packageName.endsWith(".dynamictheme") &&
                    themeManager.isValidTheme(packageName)) {
                final String preferredTheme = themeManager.getPreferredTheme();
                if (preferredTheme != null && !preferredTheme.equalsIgnoreCase(packageName)){
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                    {
                        // Unlike the regular theme branch, the third argument here is false, and
                        // the package name is also stored under "dynamic_theme_pkg".
                        themeManager.applyTheme(packageName, context.getApplicationContext(), false);

                        // save dynamic theme package name in shared preferences
                        SharedPreferences.Editor editor = ThemeManager.getPreferences(context).edit();
                        editor.putString("dynamic_theme_pkg", packageName);
                        editor.apply();

                        final Intent intentToLaunch = new Intent(context, LockerActivity.class);
                        intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentToLaunch);
                    }
                    GA.getInstance(context).reportThemeInstalled(ThemeManager.themeNameFromPackage(packageName));
                }
                themeManager.onThemePackageInstalled(packageName);
            }

            // Plugin is installed
            else if(packageName.startsWith("com.evririo.lockscreen.plugins"))
            {
                // The launch happens before the analytics report, and for any plugin, not only RSS
                // ones.
                launchPlugin(context, packageName);
                GA.getInstance(context).reportPluginInstalled(packageName);

                // plugin is installed, feed need to be added
                if(packageName.startsWith("com.evririo.lockscreen.plugins.rss"))
                {
                    final Intent intentToStart = new Intent(context , RssProviderIntentService.class);
                    intentToStart.setAction("insert_feed_from_apk");
                    intentToStart.putExtra("package_name", packageName);
                    // The action and the package_name extra are what the service receives to
                    // insert the feed for this package.
                    RssProviderIntentService.enqueueWork(intentToStart);
                }
            }
        }
    }

    /**
     * Launches the plug-in that was just installed
     */
    private void launchPlugin(final Context context, final String packageName)
    {
        final PackageManager manager = context.getPackageManager();
        final Intent i = manager.getLaunchIntentForPackage(packageName);
        // Packages with no launchable activity are skipped silently.
        if (i != null)
            context.startActivity(i);
    }
}
