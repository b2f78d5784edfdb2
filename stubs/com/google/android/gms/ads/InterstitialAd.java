/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): a full-screen ad. There is no ad
 * service here: every request ends, as the SDK reports it, with onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        AdRequest.answerNoFill(adListener, new Runnable() {
            @Override
            public void run() {
                loading = false;
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Nothing is loaded, so nothing is shown.
     */
    public void show() {
    }
}
