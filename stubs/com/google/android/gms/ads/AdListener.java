/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): the listener of ad events. There is no ad
 * service here: every request ends, as the SDK reports it, with onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
