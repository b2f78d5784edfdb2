package com.evririo.lockscreen.statistics;

import org.json.JSONObject;

/**
 * Handles ad events such as impressions, clicks and failures
 */
public interface AdEventTracker {

    /**
     * Interface fields are implicitly static final, so implementers such as BannerAdEventTracker
     * can use TAG unqualified as their own log tag.
     */
    String TAG = AdEventTracker.class.getSimpleName();

    /**
     * Ad request
     *
     * @param networkName network name
     */
    void reportRequest(String networkName, String PID, JSONObject UID, boolean isInterstitialMode);

    /**
     * Ad load failure
     *
     * @param networkName network name
     */
    void reportFailure(final String networkName, final String PID, JSONObject UID, boolean isInterstitialMode);

    /**
     * Ad display failure
     *
     * @param networkName network name
     */
    void reportDisplayFailure(final String networkName, final String PID, JSONObject UID, boolean isInterstitialMode);

    /**
     * Ad was loaded successfully and is now visible.
     *
     * @param networkName network name
     * @param isVisibleOnForeground true if the ad was visible on foreground
     */
    void reportImpression(final String networkName, final String PID, final JSONObject UID, final boolean isVisibleOnForeground, boolean isInterstitialMode);

    /**
     * Ad was clicked
     *
     * @param networkName    network name
     */
    void reportClick(final String networkName, final String PID, final JSONObject UID, boolean isInterstitialMode);

    /**
     * Ad close
     *
     * @param networkName            network name
     * @param reason                 close reason
     * @param shownInForegroundMode  true if it was closed on foreground
     */
    void reportClose(final String networkName, final String PID, final String reason, final boolean shownInForegroundMode, boolean isInterstitialMode);

    /**
     * Ad load was cancelled before it completed
     *
     * @param networkName network name
     */
    void reportAdCanceled(final String networkName, final String PID, final JSONObject UID, boolean isInterstitialMode);
}
