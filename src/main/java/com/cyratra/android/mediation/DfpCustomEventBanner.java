/*
 * Adapts the ad Placement view to the Google Mobile Ads custom event banner interface.
 * requestBannerAd copies the bundle's string values into an extras map and applies the server
 * parameter to it. It then sets up a Placement with this object as its listener, starts it loading
 * and wraps it in a LinearLayout. The AdListener2 callbacks forward each ad event to the mediation
 * listener stored by requestBannerAd, and the container is handed over when loading succeeds.
 */
package com.cyratra.android.mediation;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.cyratra.android.Placement;
import com.cyratra.android.listeners.AdListener2;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.MediationUtils;

import java.util.HashMap;

public class DfpCustomEventBanner implements CustomEventBanner, AdListener2 {
    private final static String TAG = DfpCustomEventBanner.class.getSimpleName();
    private CustomEventBannerListener listener;
    private LinearLayout container;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String s, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        Logger.debug(TAG, "requestBannerAd :: creating ad view");
        // Kept for the asynchronous callbacks below, each of which forwards to it.
        listener = customEventBannerListener;
        HashMap<String, String> extras = new HashMap<>();

        // set publisher parameters
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Bundle.getString yields null for values that are not strings, so such keys are
                // left out of extras.
                String value = bundle.getString(key);
                if (value != null) {
                    extras.put(key, value);
                }
            }
        } else {
            Logger.debug(TAG, "requestBannerAd :: Bundle is null");
        }

        MediationUtils.applyServerParameter(s, extras);

        Placement placement = new Placement(context);
        placement.setListener(this);
        placement.setSource("dfp");
        MediationUtils.applyMediationExtras(placement, extras);
        placement.setExtras(extras);
        placement.load();

        Logger.debug(TAG, "requestBannerAd :: ad view created, waiting to load");

        // This container, not the placement itself, is what onAdLoaded passes to the mediation
        // listener.
        container = new LinearLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        container.addView(placement);
    }

    /**
     * Pause, resume and destroy do nothing, so the placement is neither paused nor released
     * through these calls.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onAdLoaded() {
        Logger.debug(TAG, "ad successfully loaded");
        listener.onAdLoaded(container);
    }

    @Override
    public void onAdFailedToLoad(String error) {
        Logger.error(TAG, "Failed to load Taboola ad. reason: " + error);
        // The reason text is only logged; every failure reaches the mediation listener as the
        // fixed code -1.
        listener.onAdFailedToLoad(-1);
    }

    /**
     * The remaining events map one-to-one onto the same-named mediation listener methods.
     */
    @Override
    public void onAdClicked() {
        listener.onAdClicked();
    }

    @Override
    public void onAdOpened() {
        listener.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        listener.onAdClosed();
    }

    @Override
    public void onAdLeftApplication() {
        listener.onAdLeftApplication();
    }
}
