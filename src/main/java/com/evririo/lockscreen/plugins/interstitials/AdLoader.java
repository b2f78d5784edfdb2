package com.evririo.lockscreen.plugins.interstitials;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.InterstitialData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shares one interstitial per provider and ad unit among the triggers that use it. Each trigger
 * holds an {@link AdHandle}; the ad's events go to the handle that last loaded or showed it. A
 * closed ad can't be shown again, so the next load uses a fresh one.
 */
class AdLoader {
    private static final String TAG = AdLoader.class.getSimpleName();

    private final Context context;
    private final Map<String, Slot> slots = new HashMap<>();

    AdLoader(@NonNull Context context) {
        this.context = context;
    }

    /**
     * @param preload whether the trigger preloads its ad (the ad is shared either way)
     */
    @NonNull
    synchronized AdHandle acquire(String provider, String unitId, boolean preload,
                                  @NonNull AdProvider.AdEventListener listener) {
        final String key = provider + "/" + unitId;
        Slot slot = slots.get(key);
        if (slot == null) {
            slot = new Slot(provider, unitId);
            slots.put(key, slot);
        }
        slot.holders.add(listener);
        if (slot.current == null) {
            slot.current = listener;
        }
        return new AdHandle(slot, listener);
    }

    synchronized void release(String provider, String unitId, boolean preload,
                              @NonNull AdProvider.AdEventListener listener) {
        final String key = provider + "/" + unitId;
        final Slot slot = slots.get(key);
        if (slot == null) {
            return;
        }
        slot.holders.remove(listener);
        if (slot.current == listener) {
            slot.current = slot.holders.isEmpty() ? null : slot.holders.iterator().next();
        }
        if (slot.holders.isEmpty()) {
            slots.remove(key);
        }
    }

    /**
     * One shared ad, and the listener its events go to.
     */
    private final class Slot implements AdProvider.AdEventListener {
        final String provider;
        final String unitId;
        final Set<AdProvider.AdEventListener> holders = new LinkedHashSet<>();
        @Nullable
        AdProvider.AdEventListener current;
        @Nullable
        private AdProvider ad;

        Slot(String provider, String unitId) {
            this.provider = provider;
            this.unitId = unitId;
        }

        AdProvider getAd() {
            if (ad == null) {
                if (!InterstitialData.ADMOB.equals(provider)) {
                    Logger.w(TAG, "unknown provider " + provider + ", using AdMob");
                }
                ad = new AdMobProvider(context, provider, unitId, this);
            }
            return ad;
        }

        @Override
        public void onAdOpened() {
            final AdProvider.AdEventListener l = current;
            if (l != null) l.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            final AdProvider.AdEventListener l = current;
            if (l != null) l.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            final AdProvider.AdEventListener l = current;
            if (l != null) l.onAdFailedToLoad(i);
        }

        @Override
        public void onAdLeftApplication() {
            final AdProvider.AdEventListener l = current;
            if (l != null) l.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            final AdProvider.AdEventListener l = current;
            if (l != null) l.onAdLoaded();
        }
    }

    /**
     * A trigger's hold on a shared ad.
     */
    final class AdHandle {
        private final Slot slot;
        private final AdProvider.AdEventListener listener;

        private AdHandle(Slot slot, AdProvider.AdEventListener listener) {
            this.slot = slot;
            this.listener = listener;
        }

        void loadAd() {
            synchronized (AdLoader.this) {
                slot.current = listener;
            }
            slot.getAd().loadAd();
        }

        void show() {
            slot.getAd().show();
        }

        boolean isLoaded() {
            return slot.getAd().isLoaded();
        }

        boolean isLoading() {
            return slot.getAd().isLoading();
        }

        void onLoaded() {
            slot.getAd().onLoaded();
        }

        /**
         * The shown ad is used up; the next load gets a fresh one.
         */
        void onClosed() {
            slot.ad = null;
        }

        /**
         * @return this handle, with the ad's events going to the listener
         */
        AdHandle withListener(AdProvider.AdEventListener l) {
            synchronized (AdLoader.this) {
                slot.current = l;
            }
            return this;
        }
    }
}
