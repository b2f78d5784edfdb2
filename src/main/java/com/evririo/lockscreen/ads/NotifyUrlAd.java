/*
 * Image ad whose impression, after the analytics report from BitmapAd, also hands each notify URL
 * from the ad server to the short-lived impression reporter.
 */
package com.evririo.lockscreen.ads;

import com.evririo.lockscreen.plugins.utils.ImpressionReporter;
import com.evririo.lockscreen.plugins.utils.ShortLivedImpressionReporter;

import java.util.List;

public class NotifyUrlAd extends BitmapAd {
	
	private List<String> notifyUrls = null; 

	public NotifyUrlAd(String imageUrl, String clickUrl, List<String> notifyUrls) {
		super(imageUrl, clickUrl);
		this.notifyUrls = notifyUrls;
	}
	
	@Override
	public void trackImpression() {
		super.trackImpression();
		final ImpressionReporter reporter = ShortLivedImpressionReporter.getInstance();
		// notifyUrls must not be null here; an empty list offers nothing.
		for (String url : notifyUrls) {
			reporter.offer(url);
    	}
	}

}
