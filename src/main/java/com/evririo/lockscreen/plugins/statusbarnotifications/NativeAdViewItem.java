/*
 * Loads an inline native ad and hands its view to a NativeAdViewListener, as a
 * StatusBarNotificationWrapper that keeps the view in its own mView for getView. loadAd replaces
 * any earlier ad with a new one created with this object as its listener, copying over the old
 * error count. When the ad is ready its view is stored and code 0 is reported as success, errors
 * are reported with failed set, and a dismissal loads again.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.evririo.lockscreen.ads.AbstractNativeAd;
import com.evririo.start.server.recommender.model.NativeAdsData;

public class NativeAdViewItem extends StatusBarNotificationWrapper implements AbstractNativeAd.NativeAdListener
{
    private static final String TAG = NativeAdItem.class.getSimpleName();

    private AbstractNativeAd mNativeAd;
    private NativeAdsData mAdsData;
    private Context mContext;
    private View mView;

    private NativeAdViewListener mListener;

    public NativeAdViewItem(@NonNull final Context context,@NonNull final NativeAdsData ads)
    {
        mContext = context;
        mAdsData = ads;
    }

    public void loadAd()
    {
        if (mAdsData != null && mAdsData.isEnabled())
        {
            int errorCount = 0;
            if (mNativeAd != null)
            {
                errorCount = mNativeAd.getErrorCount();
            }
            mNativeAd = AbstractNativeAd.create(mContext, mAdsData, AbstractNativeAd.NativeAdSize.Inline, null, this);
            mNativeAd.setErrorCount(errorCount);
            mNativeAd.loadAd();
        }
    }

    public void setListener(NativeAdViewListener listener)
    {
        mListener = listener;
    }

    public View getView()
    {
        return mView;
    }

    public boolean isLoaded()
    {
        // mNativeAd is assigned only in loadAd, so a load with enabled ad data must come first.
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
        mListener.onNativeAdResult(this, 0, false);
    }

    @Override
    public void onAdDismissed()
    {
        // A dismissed ad is replaced by loading a new one, which keeps the error count.
        loadAd();
    }

    @Override
    public void onError(int errorCode)
    {
        mListener.onNativeAdResult(this, errorCode, true);
    }

    public interface NativeAdViewListener
    {
        void onNativeAdResult(NativeAdViewItem item, int errorCode, boolean failed);
    }
}
