package com.evririo.lockscreen.mznotifications.interstitials;

import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial ad loaded by {@link InterstitialManager} for an ad location, ready to be shown
 * with {@link InterstitialManager#showAd}.
 */
public class InterstitialAdHolder {

    final String adLocation;
    final InterstitialAd ad;

    InterstitialAdHolder(String adLocation, InterstitialAd ad) {
        this.adLocation = adLocation;
        this.ad = ad;
    }
}
