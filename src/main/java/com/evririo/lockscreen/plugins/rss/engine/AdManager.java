package com.evririo.lockscreen.plugins.rss.engine;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.ads.AbstractNativeAd;
import com.evririo.lockscreen.ads.NativeAdsRepository;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.AdConfiguration;
import com.evririo.start.server.recommender.model.NativeAdsData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the native ads that the channel grid places among its articles (not the ad configuration store,
 * {@link com.evririo.lockscreen.ads.AdManager}). The ad configuration of the grid says how often an ad comes; the
 * native ad settings of its target starter say which ads.
 */
public class AdManager {

    private static final String TAG = AdManager.class.getSimpleName();

    private static final AdManager instance = new AdManager();

    /**
     * Told when a request has finished, with the ads that loaded (possibly none).
     */
    public interface AdManagerListener {
        void onAdsLoaded(Deque<AdFeed> ads);
    }

    private final List<AdManagerListener> listeners = new CopyOnWriteArrayList<>();
    private AdConfiguration adConfiguration;
    private boolean requesting;

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * @param batchSize the number of articles in a batch
     * @return how many ads go among a batch of articles, so that every ad-frequency-th item is an ad (0 without
     * ads)
     */
    public static int computeAdSpacing(int batchSize, AdConfiguration configuration) {
        if (configuration == null || !configuration.isEnabled() || configuration.getAdFrequency() <= 1) {
            return 0;
        }
        return batchSize / (configuration.getAdFrequency() - 1);
    }

    public synchronized void setAdConfiguration(AdConfiguration adConfiguration) {
        this.adConfiguration = adConfiguration;
    }

    /**
     * @return true when the grid's ad configuration asks for ads
     */
    public synchronized boolean isEnabled() {
        return adConfiguration != null && adConfiguration.isEnabled() && adConfiguration.getAdFrequency() > 0;
    }

    public synchronized boolean isRequesting() {
        return requesting;
    }

    public void addListener(AdManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AdManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Loads the given number of ads and then tells the listeners, on the UI thread. Without ads to load (count 0,
     * ads off or no native ad settings) they are told at once, with none.
     */
    public void requestAds(int count) {
        final NativeAdsData adsData;
        synchronized (this) {
            if (requesting) {
                return;
            }
            adsData = isEnabled() && count > 0
                    ? new NativeAdsRepository().getConfiguration(adConfiguration.getTargetStarter()) : null;
            requesting = adsData != null && adsData.isEnabled();
        }
        if (!requesting) {
            deliver(new ArrayList<AdFeed>());
            return;
        }
        new AdRequest(adsData, count).start();
    }

    private void deliver(final List<AdFeed> ads) {
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AdManager.this) {
                    requesting = false;
                }
                for (AdManagerListener listener : listeners) {
                    listener.onAdsLoaded(new ArrayDeque<>(ads));
                }
            }
        });
    }

    /**
     * One request: its ads are delivered when each has loaded or failed.
     */
    private class AdRequest {
        private final NativeAdsData adsData;
        private final List<AdFeed> loaded = new ArrayList<>();
        private int pending;

        AdRequest(NativeAdsData adsData, int count) {
            this.adsData = adsData;
            this.pending = count;
        }

        void start() {
            ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = pending; i > 0; i--) {
                        loadOne();
                    }
                }
            });
        }

        private void loadOne() {
            final AdFeed[] feed = new AdFeed[1];
            final AbstractNativeAd ad = AbstractNativeAd.create(Application.getInstance(), adsData,
                    AbstractNativeAd.NativeAdSize.Inline, null, new AbstractNativeAd.NativeAdListener() {
                        private boolean done;

                        @Override
                        public void onAdReady() {
                            if (!done) {
                                done = true;
                                finished(feed[0]);
                            }
                        }

                        @Override
                        public void onAdDismissed() {
                            feed[0].onAdLost();
                        }

                        @Override
                        public void onError(int errorCode) {
                            Logger.d(TAG, "native ad failed: " + errorCode);
                            if (!done) {
                                done = true;
                                finished(null);
                            } else {
                                feed[0].onAdLost();
                            }
                        }
                    });
            feed[0] = new AdFeed(ad, adsData.getAdType());
            ad.loadAd();
        }

        private void finished(AdFeed ad) {
            if (ad != null) {
                loaded.add(ad);
            }
            if (--pending == 0) {
                deliver(loaded);
            }
        }
    }
}
