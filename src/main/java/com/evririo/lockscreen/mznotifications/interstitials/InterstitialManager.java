package com.evririo.lockscreen.mznotifications.interstitials;

import android.app.Application;

import com.evririo.lockscreen.utils.Logger;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads AdMob interstitials for the magazine, one request per ad location (the AdMob unit id) at a
 * time, and shows a loaded one unless another ad is already on screen.
 */
public class InterstitialManager {
    private static final String TAG = "MzSdk:Interstitials";

    private final Application application;
    private final Set<String> loadingLocations = new HashSet<>();
    private WeakReference<AdActivity> shownAdActivity;

    public InterstitialManager(Application application) {
        this.application = application;
    }

    /**
     * Called by {@code InterstitialActivityTracker} when AdMob starts the activity of an ad.
     */
    public synchronized void registerActivity(AdActivity activity) {
        shownAdActivity = new WeakReference<>(activity);
    }

    /**
     * Starts loading an interstitial for the location.
     *
     * @return false when one is already loading for it
     */
    public synchronized boolean requestAd(final String adLocation, final AdStateListener listener) {
        if (!loadingLocations.add(adLocation)) {
            Logger.d(TAG, "requestAd: already loading " + adLocation);
            return false;
        }
        final InterstitialAd ad = new InterstitialAd(application);
        ad.setAdUnitId(adLocation);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loadFinished(adLocation);
                listener.onAdLoaded(new InterstitialAdHolder(adLocation, ad));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadFinished(adLocation);
                Logger.d(TAG, "onAdFailedToLoad: " + adLocation + " error=" + errorCode);
                listener.onAdFailedToLoad(errorCode);
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        return true;
    }

    /**
     * @return false when the ad is not loaded or another ad activity is still showing
     */
    public synchronized boolean showAd(InterstitialAdHolder holder) {
        final AdActivity current = shownAdActivity != null ? shownAdActivity.get() : null;
        if (current != null && !current.isFinishing()) {
            Logger.d(TAG, "showAd: another ad is showing");
            return false;
        }
        if (!holder.ad.isLoaded()) {
            return false;
        }
        holder.ad.show();
        return true;
    }

    private synchronized void loadFinished(String adLocation) {
        loadingLocations.remove(adLocation);
    }

    /**
     * Result of {@link #requestAd}.
     */
    public interface AdStateListener {
        void onAdLoaded(InterstitialAdHolder holder);

        /** @param errorCode AdMob's error code, which the reader passes to the page */
        void onAdFailedToLoad(int errorCode);
    }
}
