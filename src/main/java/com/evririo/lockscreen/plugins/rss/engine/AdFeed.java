package com.evririo.lockscreen.plugins.rss.engine;

import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.ads.AbstractNativeAd;
import com.evririo.lockscreen.plugins.rss.AdTypes;

/**
 * A native ad in the channel grid. Its view is laid over the grid item that it is bound to.
 */
public class AdFeed implements Feed {

    /**
     * Told when the ad can no longer be shown.
     */
    public interface AdFeedListener {
        void error();
    }

    private final AbstractNativeAd nativeAd;
    private final AdTypes adType;
    private AdFeedListener listener;

    AdFeed(AbstractNativeAd nativeAd, AdTypes adType) {
        this.nativeAd = nativeAd;
        this.adType = adType;
    }

    public AdTypes getAdType() {
        return adType;
    }

    public void setListener(AdFeedListener listener) {
        this.listener = listener;
    }

    /** Called by the engine when the loaded ad is dismissed or fails. */
    void onAdLost() {
        if (listener != null) {
            listener.error();
        }
    }

    /**
     * Shows the ad's view over the given grid item (a ViewGroup), taking it from any item it was on.
     */
    public void bindView(View itemView) {
        final View adView = nativeAd.getView();
        if (adView == null || !(itemView instanceof ViewGroup) || adView.getParent() == itemView) {
            return;
        }
        releaseAd();
        ((ViewGroup) itemView).addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes the ad's view off the grid item it is on, so that the item can show something else.
     */
    public void releaseAd() {
        final View adView = nativeAd.getView();
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    @Override
    public FeedType getFeedType() {
        return FeedType.AD;
    }

    @Override
    public Object getContent() {
        return nativeAd;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSource() {
        return adType != null ? adType.getValue() : "";
    }

    @Override
    public CharSequence getDate() {
        return "";
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public boolean isImageReplaced() {
        return false;
    }

    @Override
    public String getClickUrl() {
        return null;
    }

    @Override
    public String getAdditionalInfoUrl() {
        return null;
    }
}
