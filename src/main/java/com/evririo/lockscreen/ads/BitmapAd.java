/*
 * Image ad base that fetches its picture with the Picasso instance from BitmapResolver into a
 * Target it keeps, stores the resulting Bitmap, and reports impressions to analytics with the
 * image URL.
 */
package com.evririo.lockscreen.ads;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public abstract class BitmapAd extends AdContent {
	
	Bitmap bitmap;
	private Target target;


	public BitmapAd(final String imageUrl, final String clickUrl) {
		super(imageUrl, clickUrl);
	}
	
	/**
	 * Starts an asynchronous load and returns whatever bitmap the ad holds at that moment, so a
	 * first call can return null. The listener, if any, hears onCounterExceeded on success and
	 * onCounterReset on failure.
	 */
	@Override
	public Bitmap loadBitmap(final AdHolder.AdLoadListener listener) {
        // Picasso holds targets weakly, so the ad keeps this one.
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable drawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
            	bitmapLoaded  = true;
            	loaded = true;
            	bitmap=bmp;
                if (listener!=null)
                    listener.onCounterExceeded();
                // Redraws the surface so the newly stored bitmap can be shown.
                SurfaceView.getInstance().invalidateView();
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                if (listener!=null)
                    listener.onCounterReset();
            }
        };
        final Picasso picasso = BitmapResolver.getInstance().getPicasso();
        picasso.load(getImageUrl()).noFade()
                .placeholder(R.drawable.loading_padded).
                into(target);
		return bitmap;
	}
	
	@Override
	public void trackImpression() {
		final GA ga = GA.getInstance(Application.getInstance());
    	ga.reportInterstitialImpression(getImageUrl());
	}


}
