package com.evririo.lockscreen.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.plugins.ads.NativeAdTracker;
import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.NativeAdsData;

/**
 * A native ad, configured by {@link NativeAdsData}, that renders into a container. Keeps the
 * request state and error count, reports to analytics, and tells its {@link NativeAdListener}.
 */
public abstract class AbstractNativeAd {

    private static final String TAG = AbstractNativeAd.class.getSimpleName();
    private static final String GA_TYPE = "NativeAd";

    public interface NativeAdListener {
        void onAdReady();

        void onAdDismissed();

        void onError(int errorCode);
    }

    public enum NativeAdState {
        Idle,
        Request,
        Loaded,
        Failed
    }

    /**
     * The layouts an ad can be shown in.
     */
    public enum NativeAdSize {
        Big,
        BigAlt,
        Small,
        Inline,
        InlineAlt
    }

    /**
     * What happens when the user opens the ad: the lock screen steps aside for its page.
     */
    protected static class AdEventsTracker {
        public void onAdOpened() {
            Application.getInstance().getService(KeyguardIntentHandler.class).dismissKeyguard();
        }
    }

    protected final ViewGroup container;
    protected final AdEventsTracker adEventsTracker = new AdEventsTracker();

    private final Context context;
    private final NativeAdsData adConfig;
    private final NativeAdListener callback;
    private NativeAdTracker adTracker;
    private NativeAdState state = NativeAdState.Idle;
    private int errorCount;
    private String tag = "";

    /**
     * @return the ad for the configured ad type, or null when the type has no native ads
     */
    @Nullable
    public static AbstractNativeAd create(Context context, NativeAdsData data, NativeAdSize size,
                                          @Nullable ViewGroup container, @Nullable NativeAdListener listener) {
        if (data.getAdType() == null || data.getAdType() == AdTypes.ADMOB) {
            return new AdMobNativeAd(context, data, AdMobNativeAd.AdLayoutData.valueOf(size.name()), container, listener);
        }
        Logger.w(TAG, "no native ads for type " + data.getAdType());
        return null;
    }

    protected AbstractNativeAd(Context context, NativeAdsData adConfig, @Nullable ViewGroup container,
                               @Nullable NativeAdListener callback) {
        this.context = context;
        this.adConfig = adConfig;
        this.container = container;
        this.callback = callback;
    }

    public abstract View getView();

    public abstract void onDetach();

    public abstract void destroy();

    /**
     * @return a readable reason for an error code
     */
    public abstract String getReason(int errorCode);

    /**
     * Starts a request; subclasses load the ad after calling this.
     */
    public void loadAd() {
        setState(NativeAdState.Request);
    }

    public void onLoaded() {
        setState(NativeAdState.Loaded);
        GA.getInstance(context).reportBannerImpressionEncoded(GA_TYPE, tag, "", getAdUnitId());
    }

    /**
     * The ad is dropped before it loaded.
     */
    public void onRequestFailed() {
        if (state == NativeAdState.Request) {
            setState(NativeAdState.Failed);
        }
    }

    public void onClicked() {
        GA.getInstance(context).reportBannerClickEncoded(GA_TYPE, tag, "", getAdUnitId());
    }

    public void reportError(int errorCode) {
        GA.getInstance(context).reportBannerLoadFailed(GA_TYPE, getReason(errorCode), tag, getAdUnitId());
    }

    public boolean isLoaded() {
        return state == NativeAdState.Loaded;
    }

    /**
     * @return the unit configured for the ad, or the app's AdMob unit when none is
     */
    public String getAdUnitId() {
        final String unitId = adConfig.getUnitId();
        return TextUtils.isEmpty(unitId) ? Application.getInstance().getSettings().adSettings.adMobUnitId.get() : unitId;
    }

    public NativeAdState getState() {
        return state;
    }

    public void setState(NativeAdState state) {
        this.state = state;
    }

    @Nullable
    public NativeAdListener getCallback() {
        return callback;
    }

    @NonNull
    public NativeAdsData getAdConfig() {
        return adConfig;
    }

    public synchronized NativeAdTracker getAdTracker() {
        if (adTracker == null) {
            adTracker = new NativeAdTracker(context);
        }
        return adTracker;
    }

    protected LayoutInflater getInflater() {
        return LayoutInflater.from(context);
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
