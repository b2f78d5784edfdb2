/*
 * Wraps one recommendation item as a reader controller with the TABOOLA source;
 * TaboolaPlugin.attachReader casts its current reader to this type and reads the item through
 * getRecommendation so it can open it later.
 */
package com.evririo.lockscreen.plugins.taboola;

import android.app.Activity;

import com.evririo.lockscreen.notifications.BaseReaderController;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.cyratra.android.api.RecommendationItem;

public class TaboolaReader extends BaseReaderController {

    private final RecommendationItem mRecommendationItem;

	public TaboolaReader(final Activity activity, final ReaderParent plugin, String notificationName, final RecommendationItem recommendationItem) {
		super(activity, plugin, notificationName, false);
        mRecommendationItem = recommendationItem;
	}

	/**
	 * Has nothing to fetch, since its only content is the item passed to the constructor.
	 */
	@Override
	public void requestData(final int amount) {
    }

	@Override
	public NotificationDAO.Source getSource() {
		return NotificationDAO.Source.TABOOLA;
	}

	@Override
	public ReaderParent getParent() {
		return mParent;
	}

	public RecommendationItem getRecommendation() {
        return mRecommendationItem;
    }
}
