/*
 * Base type for one interstitial ad source: it keeps the context, provider name and ad unit id
 * given at construction, and declares the load, show and state queries that subclasses implement.
 * AdEventListener is the callback set an implementation reports SDK events through.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.content.Context;

public abstract class AdProvider {
    private final String adUnitId;
    private final String provider;
    private final Context mContext;

    public AdProvider(final Context context, final String provider, final String adUnitId) {
        mContext = context;
        this.provider = provider;
        this.adUnitId = adUnitId;
    }

    public abstract void loadAd();

    interface AdEventListener {
        void onAdOpened();

        void onAdClosed();

        void onAdFailedToLoad(int i);

        void onAdLeftApplication();

        void onAdLoaded();
    }

    public abstract void show();

    public abstract void onLoaded();

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    /**
     * Package-private, so only code in this package, such as subclasses, can read the unit id.
     */
    String getAdUnitId() {
        return adUnitId;
    }
}
