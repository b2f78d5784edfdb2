/*
 * Reacts to package-install broadcasts. When the locker is enabled and the installed package name
 * starts with the external-plugin prefix, it reports the install to analytics and asks the
 * ExternalPluginManager service to bind plugin services.
 */
package com.evririo.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.plugins.external.ExternalPluginManager;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;

public class AppAddedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(null != action && action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)){
            Uri data = intent.getData();
            // For a package URI such as package:com.example.app, the scheme-specific part is the
            // bare package name that the prefix test below checks.
            String packageUrl = data.getSchemeSpecificPart();
            final Application app = Application.getInstance();
            boolean currentState = app.isLockerEnabled();
            if(currentState) {
                if (!TextUtils.isEmpty(packageUrl) && packageUrl.startsWith("com.evririo.lockscreen.plugin.external")) {
                    String pluginUrl = data.toString();
                    Logger.d("AppAddedBroadcastReceiver", "ACTION_PACKAGE_ADDED: " + pluginUrl);
                    GA.getInstance(context).reportExternalPluginInstalled(pluginUrl);
                    final ExternalPluginManager manager = app.getService(ExternalPluginManager.class);
                    // getService may return null, in which case only the analytics report happens.
                    if(null != manager) {
                        manager.bindPluginServices();
                    }
                }

            }
        }
    }
}
