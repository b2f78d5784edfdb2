/*
 * Implements AdProvider on top of a Google Mobile Ads InterstitialAd. The constructor creates the
 * ad and attaches an AdListenerForwarder, so SDK events reach the given AdEventListener. It then
 * sets the unit id, read back from the base class. loadAd, show, isLoaded and isLoading delegate
 * to the InterstitialAd, while onLoaded does nothing.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class AdMobProvider extends AdProvider {
    private static final String TAG = AdMobProvider.class.getSimpleName();
    private InterstitialAd interstitialAd;
    private AdListenerForwarder adListener;

    public AdMobProvider(final Context context, final String provider, final String adUnitId, @NonNull final AdProvider.AdEventListener listener) {
        super(context, provider, adUnitId);
        interstitialAd = new InterstitialAd(context);
        adListener = new AdListenerForwarder(listener);
        interstitialAd.setAdListener(adListener);
        // getAdUnitId() reads the value stored by the super() call, so this line depends on the
        // base constructor having already run.
        interstitialAd.setAdUnitId(getAdUnitId());
    }

    @Override
    public void loadAd() {
        // Each load builds a fresh default AdRequest with no extras added.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void show() {
        interstitialAd.show();
    }

    @Override
    public void onLoaded() {

    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return interstitialAd.isLoading();
    }
}
