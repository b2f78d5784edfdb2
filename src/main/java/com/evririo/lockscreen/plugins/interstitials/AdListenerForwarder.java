/*
 * Adapts the Google Mobile Ads AdListener callbacks to the app's AdProvider.AdEventListener. Each
 * of the five overridden callbacks passes straight through to the wrapped listener, and the load
 * error code is passed along unchanged. The listener is checked for null at construction, so the
 * forwarding methods need no null checks.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.common.base.Preconditions;

class AdListenerForwarder extends AdListener {
    private static final String TAG = AdListenerForwarder.class.getSimpleName();

    @NonNull
    private final AdProvider.AdEventListener listener;

    public AdListenerForwarder(@NonNull AdProvider.AdEventListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    @Override
    public void onAdClosed() {
        listener.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(int i) {
        listener.onAdFailedToLoad(i);
    }

    @Override
    public void onAdLeftApplication() {
        listener.onAdLeftApplication();
    }

    @Override
    public void onAdOpened() {
        listener.onAdOpened();
    }

    @Override
    public void onAdLoaded() {
        listener.onAdLoaded();
    }
}
