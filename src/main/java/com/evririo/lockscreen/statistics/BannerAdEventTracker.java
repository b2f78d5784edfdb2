/*
 * Turns each ad lifecycle event into a "Banner Actions" call on the sink given at construction.
 * Every report method picks a fixed action text and a label from the interstitial flag, then goes
 * through sendBannerAction, which adds two native-security settings to the JSON, serializes it and
 * passes it on. Impressions and closes first add a fg/bg visibility key. The JSON object passed in
 * by callers is modified in place.
 */
package com.evririo.lockscreen.statistics;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports ad events as banner actions
 */
class BannerAdEventTracker implements AdEventTracker {

    private BannerStatsSink bannerStats;

    BannerAdEventTracker(BannerStatsSink bannerStats) {
        this.bannerStats = bannerStats;
    }

    @Override
    public void reportFailure(String networkName, String PID, JSONObject UID, boolean isInterstitialMode) {
        sendBannerAction("Failed to load", networkName, PID, UID, adTypeLabel(isInterstitialMode));
    }

    @Override
    public void reportClose(String networkName, String PID, String reason, boolean shownInForegroundMode, boolean isInterstitialMode) {
        // The close reason goes into a fresh object under key "r", because reportClose receives no
        // UID object to extend.
        JSONObject report = createReport(reason);
        appendVisibility(report, shownInForegroundMode);

        sendBannerAction("Close", networkName, PID, report, adTypeLabel(isInterstitialMode));
    }

    @NonNull
    private static JSONObject createReport(String reason) {
        JSONObject report = new JSONObject();
        try {
            report.put("r", reason);
        } catch (JSONException e) {
            Logger.log(TAG, "createReport: ", e);
        }
        return report;
    }

    @Override
    public void reportClick(final String networkName, final String PID, final JSONObject UID, boolean isInterstitialMode) {
        sendBannerAction("Click", networkName, PID, UID, adTypeLabel(isInterstitialMode));
    }

    @Override
    public void reportImpression(final String networkName, final String PID, final JSONObject UID, final boolean isVisibleOnForeground, boolean isInterstitialMode) {
        // Adds "vis" to the caller's own UID object, so the key is still there after this call
        // returns.
        appendVisibility(UID, isVisibleOnForeground);
        sendBannerAction("Impression", networkName, PID, UID, adTypeLabel(isInterstitialMode));
    }

    private static void appendVisibility(JSONObject uid, boolean isVisibleOnForeground) {
        try {
            uid.put("vis", isVisibleOnForeground ? "fg" : "bg");
        } catch (JSONException e) {
            Logger.log(TAG, "appendVisibility: ", e);
        }
    }

    @Override
    public void reportRequest(String networkName, String PID, JSONObject UID, boolean isInterstitialMode) {
        sendBannerAction("Request ad", networkName, PID, UID, adTypeLabel(isInterstitialMode));
    }

    @Override
    public void reportAdCanceled(String networkName, String PID, JSONObject UID, boolean isInterstitialMode) {
        sendBannerAction("Canceled", networkName, PID, UID, adTypeLabel(isInterstitialMode));
    }

    @Override
    public void reportDisplayFailure(String networkName, String PID, JSONObject UID, boolean isInterstitialMode) {
        sendBannerAction("Failed to display", networkName, PID, UID, adTypeLabel(isInterstitialMode));
    }

    @NonNull
    private static String adTypeLabel(boolean isInterstitialMode) {
        // true gives "Interstitial" and false gives "Interstitial rt"; either one is sent as the
        // ad type argument.
        return isInterstitialMode ? "Interstitial" : "Interstitial rt";
    }

    private void sendBannerAction(final String action, final String networkName, String PID, JSONObject UID, @NonNull final String adType) {
        try {
            // Both settings are read again on every call, so each event carries their current
            // values; a failing put is only logged and the event is still sent.
            UID.put("newanim", Application.getInstance().getSettings().nativeSecurity.newAnimation.get());
            UID.put("aftersec", Application.getInstance().getSettings().nativeSecurity.afterSeconds.get());
        } catch (JSONException e) {
            Logger.log(TAG, "appendNativeSecurityParams: ", e);
        }
        // The arguments go in this order: category, action, network name, PID, serialized JSON, ad
        // type, then two constant true flags.
        bannerStats.trackBannerAction("Banner Actions", action, networkName, PID, serialize(UID), adType, true, true);
    }

    @NonNull
    private static String serialize(@NonNull JSONObject uid) {
        // The sink receives the JSON as text, not as the object.
        return GA.urlEncode(uid.toString());
    }
}
