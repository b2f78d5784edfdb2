/*
 * Wraps one inline native ad as a list row of type 4, the type the adapter uses to tell ad rows
 * from notifications. loadAd builds a new ad through AbstractNativeAd.create with this item as its
 * listener. The ad's callbacks then store its view and report success or an error code to the
 * NativeAdItemListener, and a dismissal starts another load.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.ads.AbstractNativeAd;
import com.evririo.start.server.recommender.model.NativeAdsData;

public class NativeAdItem extends NotificationItem implements AbstractNativeAd.NativeAdListener
{
    private static final String TAG = NativeAdItem.class.getSimpleName();

    private AbstractNativeAd mNativeAd;
    private NativeAdsData mAdsData;
    private Context mContext;

    private NativeAdItemListener mListener;

    public NativeAdItem(@NonNull final Context context,@NonNull final NativeAdsData ads)
    {
        mContext = context;
        mAdsData = ads;
        mType = 4;
    }

    public void loadAd()
    {
        // When the ad data is disabled nothing is created, so mNativeAd keeps its previous value,
        // which is null before any load.
        if (mAdsData != null && mAdsData.isEnabled())
        {
            int errorCount = 0;
            if (mNativeAd != null)
            {
                // The error count of the ad being replaced is copied into the new one, so it
                // survives reloads started by onAdDismissed.
                errorCount = mNativeAd.getErrorCount();
            }
            mNativeAd = AbstractNativeAd.create(mContext, mAdsData, AbstractNativeAd.NativeAdSize.Inline, null, this);
            mNativeAd.setErrorCount(errorCount);
            mNativeAd.loadAd();
        }
    }

    public void setListener(NativeAdItemListener listener)
    {
        mListener = listener;
    }

    public boolean isLoaded()
    {
        return mNativeAd.isLoaded();
    }

    public void destroy()
    {
        mNativeAd.onRequestFailed();
    }

    @Override
    public void onAdReady()
    {
        mView = mNativeAd.getView();
        // Code 0 with failed set to false reports success; the adapter inserts the row only in
        // that case.
        mListener.onNativeAdResult(this, 0, false);
    }

    @Override
    public void onAdDismissed()
    {
        loadAd();
    }

    @Override
    public void onError(int errorCode)
    {
        mListener.onNativeAdResult(this, errorCode, true);
    }

    public interface NativeAdItemListener
    {
        void onNativeAdResult(NativeAdItem item, int errorCode, boolean failed);
    }
}
