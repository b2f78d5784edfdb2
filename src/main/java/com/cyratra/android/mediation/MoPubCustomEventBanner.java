/*
 * Adapts the ad Placement view to the MoPub custom event banner interface. loadBanner merges local
 * extras, turned into strings, and then server extras into one map and strips reserved keys. The
 * result configures a Placement that has this object as its listener, is loaded and is wrapped in
 * a LinearLayout. Ad events then go to the stored banner listener, with the container passed on
 * load.
 */
package com.cyratra.android.mediation;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.cyratra.android.Placement;
import com.cyratra.android.listeners.AdListener2;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.MediationUtils;

import java.util.HashMap;
import java.util.Map;

public class MoPubCustomEventBanner extends CustomEventBanner implements AdListener2 {

    private final static String TAG = MoPubCustomEventBanner.class.getSimpleName();

    private CustomEventBannerListener mCustomEventBannerListener;
    private LinearLayout container;

    /**
     * Keys removed from the merged extras so they never reach the placement.
     */
    private final static String[] RESERVED_KEYS = {
            "Clickthrough-Url",
            "mopub-intent-ad-report",
            "com_mopub_ad_width",
            "com_mopub_ad_height",
            "broadcastIdentifier"
    };

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        Logger.debug(TAG, "loadBanner :: creating ad view");
        mCustomEventBannerListener = customEventBannerListener;
        HashMap<String, String> extras = new HashMap<>();

        // parse local parameters
        for (String key : localExtras.keySet()) {
            Object value = localExtras.get(key);
            if (value != null) {
                extras.put(key, value.toString());
            }
        }

        // parse server parameters
        for (String key : serverExtras.keySet()) {
            String value = serverExtras.get(key);
            if (value != null) {
                extras.put(key, value);
            }
        }

        // remove internal mopub parameters
        for (String key : RESERVED_KEYS) {
            extras.remove(key);
        }

        Placement placement = new Placement(context);
        placement.setListener(this);
        placement.setSource("mopub");
        MediationUtils.applyMediationExtras(placement, extras);
        placement.setExtras(extras);
        placement.load();

        Logger.debug(TAG, "loadBanner :: ad view created, waiting to load");
        // This container, not the placement, is what onAdLoaded passes to the banner listener.
        container = new LinearLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(placement);
    }

    /**
     * Invalidation releases nothing; the placement and container stay referenced by this object.
     */
    @Override
    protected void onInvalidate() {

    }

    @Override
    public void onAdLoaded() {
        Logger.debug(TAG, "ad successfully loaded");
        mCustomEventBannerListener.onBannerLoaded(container);
    }

    @Override
    public void onAdFailedToLoad(String error) {
        Logger.error(TAG, "Failed to load Taboola ad. reason: " + error);
        // The error text is only logged; every failure reaches the listener as UNSPECIFIED.
        mCustomEventBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onAdClicked() {
        mCustomEventBannerListener.onBannerClicked();
    }

    /**
     * Opened and closed are reported to the banner listener as expanded and collapsed.
     */
    @Override
    public void onAdOpened() {
        mCustomEventBannerListener.onBannerExpanded();

    }

    @Override
    public void onAdClosed() {
        mCustomEventBannerListener.onBannerCollapsed();
    }

    @Override
    public void onAdLeftApplication() {
        mCustomEventBannerListener.onLeaveApplication();
    }
}
