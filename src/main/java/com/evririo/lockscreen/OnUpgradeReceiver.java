package com.evririo.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.customization.CustomizationService;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.appinfo.AppInfo;

/**
 * Receives notification when the app is upgraded and triggers a configuration sync
 */
public class OnUpgradeReceiver extends BroadcastReceiver {
    /**
     * Sent as the connection_trigger extra for syncs started by an upgrade.
     */
    private String upgradeTrigger = "After upgrade";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.d(OnUpgradeReceiver.class.getSimpleName(), "onReceive: intent=" + intent);
        // Only this app's own upgrade counts: MY_PACKAGE_REPLACED (the only one delivered from
        // Android 8 on, without data), or a PACKAGE_REPLACED whose data URI names our package.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                || (intent.getData() != null
                && context.getApplicationInfo().packageName.equals(intent.getData().getSchemeSpecificPart()))) {

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean isEnabled = sharedPreferences.getBoolean(
                    context.getString(R.string.setting_enable_lockscreen_pref_key), false);

            // If the Lockscreen is not enabled, we won't sync
            if (isEnabled) {

                // get current version
                final AppInfo newInfo = Application.getInstance().getAppInfo();

                // get last app version
                final String appVersionName = sharedPreferences.getString("last_app_version_key", "");
                // A default of -1 stands for "no version stored", so a missing record counts as a
                // new build.
                final int appVersionCode = sharedPreferences.getInt("last_app_version_code_key", -1);
                // we got new build
                if (!appVersionName.equals(newInfo.getVersionName())
                        || newInfo.getVersionCode() != appVersionCode) {

                    // The sync is flagged on the application first; the service work then resets
                    // the connection and sends upgradeTrigger as its connection_trigger.
                    Application.getInstance().requestConfigSync(true);
                    final Intent serviceIntent = new Intent(context,
                            CustomizationService.class);
                    serviceIntent.setAction("action_conf_sync");
                    serviceIntent.putExtra("reset_connection", true);
                    serviceIntent.putExtra("connection_trigger", upgradeTrigger);
                    CustomizationService.enqueueWork(serviceIntent);
                }
            }
        }
    }
}
