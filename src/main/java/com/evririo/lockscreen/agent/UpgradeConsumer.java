/*
 * Turns a recommendation into an app upgrade. processRecommendation parses the setter's JSON
 * payload into UpgradeData and rejects bad data with ProcessingException. It then checks that the
 * offered version code is higher than the installed one, that in-app upgrade is allowed and that a
 * URL is present. If all pass, it hands ConnectivityStateReceiver a task that enqueues an
 * UpgradeService download intent. scheduleUpgradeCheck enqueues UpgradeService's cleanup intent
 * instead.
 */
package com.evririo.lockscreen.agent;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.theme.server.RecommendationConsumer;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.UpgradeData;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.IOException;

/**
 * A consumer which decides if the recommended upgrade is relevant to the device and then
 * performs it via a background service.
 */
public class UpgradeConsumer implements RecommendationConsumer<GeneralSetter> {

    private static final String TAG = UpgradeConsumer.class.getSimpleName();

    private final Context mContext;

    public UpgradeConsumer(Context context) {
        mContext = context;
    }

    /**
     * All three conditions must hold. The && chain stops at the first false one, so the setting
     * and connectivity checks are skipped when the version is not newer.
     */
    private boolean checkUpgradability(UpgradeData upgradeData) {
        int availableVersion = upgradeData.getAvailableVersion();
        boolean result = isNewerVersion(availableVersion) && isInAppUpgradeAllowed(upgradeData)
                && upgradeData.getUrl() != null;
        Logger.d(TAG, String.format("checkUpgradability: result=%s availableVersion=%s",
                result, availableVersion));
        return result;
    }

    /**
     * Three gates: the app-wide setter flag, the user's preference (true when it was never
     * stored), and, for wifi-only upgrades, a wifi connection at the moment of the check.
     */
    private boolean isInAppUpgradeAllowed(UpgradeData upgradeData) {
        return  Application.getInstance().getSettings().setters.inAppUpgradeEnabled.get()
                && PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                mContext.getResources().getString(R.string.setting_in_app_upgrade),
                true)
                && (!upgradeData.isWifiOnly()
                || ConnectivityStateReceiver.getInstance().isWifiConnected());
    }

    /**
     * A strict comparison: installed 120 against available 120 gives false, while available 121
     * gives true.
     */
    private static boolean isNewerVersion(int availableVersion) {
        return Application.getInstance().getAppInfo().getVersionCode() < availableVersion;
    }

    @Override
    public void processRecommendation(GeneralSetter setter) throws ProcessingException {
        UpgradeData upgradeData;
        // A null payload is parsed as an empty string. Parse errors that Gson reports as
        // IOException come back to the caller wrapped in ProcessingException.
        try {
            upgradeData = new Gson().getAdapter(UpgradeData.class).fromJson(Strings.
                    nullToEmpty(setter.getData()));
        } catch (IOException e) {
            throw new ProcessingException(e);
        }
        if (!upgradeData.isDataOk()) {
            throw new ProcessingException("isDataOk failed");
        }
        boolean checkUpgradability = checkUpgradability(upgradeData);
        if (checkUpgradability) {
            Logger.logFormatted(TAG, "processRecommendation: setter=%s data=%s "
                    + "checkUpgradability=%s", setter, upgradeData, checkUpgradability);
            // The deferred task captures the application context, not mContext.
            final Context context = mContext.getApplicationContext();
            Application.getInstance().initializeConfig();
            // The download intent is not enqueued here. It is built and enqueued only when
            // ConnectivityStateReceiver runs this task.
            ConnectivityStateReceiver.getInstance().enqueueTask(new Runnable() {
                @Override
                public void run() {
                    UpgradeService.enqueueWork(UpgradeService.createDownloadIntent(context, upgradeData));
                }
            });
        }
    }

    public void scheduleUpgradeCheck() {
        UpgradeService.enqueueWork(UpgradeService.createCleanupIntent(mContext));
    }
}
