/*
 * Watches activity lifecycle events across the application and passes each started AdActivity to
 * the InterstitialManager given through setInterstitialManager. Until that setter runs, the
 * reference is null and AdActivity starts are ignored. Resume and pause only toggle the resumed
 * flag.
 */
package com.evririo.lockscreen.mznotifications;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evririo.lockscreen.mznotifications.interstitials.InterstitialManager;
import com.google.android.gms.ads.AdActivity;

import java.lang.ref.WeakReference;

public class InterstitialActivityTracker implements Application.ActivityLifecycleCallbacks {

    @SuppressWarnings("unused")
    private boolean resumed = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof AdActivity && interstitialRef != null) {
            InterstitialManager manager = interstitialRef.get();
            if (manager != null) {
                manager.registerActivity((AdActivity) activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void setInterstitialManager(InterstitialManager manager) {
        this.interstitialRef = new WeakReference<>(manager);
    }

    /**
     * Held weakly so this application-wide callback does not keep the manager alive. Once the
     * manager is collected, get() returns null and AdActivity starts are skipped.
     */
    private WeakReference<InterstitialManager> interstitialRef;
}
