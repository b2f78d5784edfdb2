/*
 * Shows one recommendation item as a TextView, sends its clicks to that item and tracks
 * impressions. Attaching to a window or a visibility change starts a ViewTracker while the view is
 * shown, and detaching stops it. releaseIfVisible, once at least 99% of the view is on screen,
 * tells the item it became visible, stops the tracker and drops it. setRecommendationItem must be
 * called before the view is attached or clicked, since both paths dereference the item.
 */
package com.cyratra.android.api;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.ViewUtils;

public class RecommendationView extends TextView {

    private final static String TAG = RecommendationView.class.getSimpleName();
    private RecommendationItem mRecommendationItem;

    @Nullable
    private ViewTracker impressionTracker;

    RecommendationView(Context context) {

        super(context);

        // Route clicks to the recommendation item.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecommendationItem.handleClick(getContext());
            }
        });

        // Track when the View is visible to user.
        impressionTracker = new ViewTracker(this);
    }


    /**
     * Blocks any outside listener so the one set through super in the constructor stays the only
     * click handler.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        throw new UnsupportedOperationException("To set custom onClick handling use TaboolaRestSDK.setOnClickListener()");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The item hears of the attach before tracking starts; isShown is true only when this view
        // and all its ancestors are visible and attached.
        mRecommendationItem.reportAttached();
        Logger.debug(TAG, "onAttachedToWindow: isShown() " + isShown());

        if (isShown()) {
            startImpressionTracking();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Resume if view become visible.
        Logger.debug(TAG, "onVisibilityChanged: isShown() " + isShown());
        // Restarts tracking when a visibility change anywhere in the ancestor chain leaves this
        // view shown.
        if (isShown()) {
            startImpressionTracking();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pause visibility tracking.
        stopImpressionTracking();
    }

    void startImpressionTracking() {
        // The tracker is null after releaseIfVisible, so later attach or visibility events do
        // nothing.
        if (impressionTracker != null) {
            impressionTracker.startTracking();
        }
    }

    void stopImpressionTracking() {
        if (impressionTracker != null) {
            impressionTracker.stopTracking();
        }
    }

    void releaseIfVisible() {
        // Check if view is visible on screen.
        if (isVisible()) {
            mRecommendationItem.onBecameVisible();
            stopImpressionTracking();
            impressionTracker = null;
        }
    }

    /**
     * Returns true if view's visible percentage is at least 99%
     */
    private boolean isVisible() {
        // A value of 99 passes and 98 does not, so a view clipped by a sliver still counts as
        // visible.
        return ViewUtils.getVisiblePercentage(this) >= 99;
    }

    void setRecommendationItem(RecommendationItem recommendationItem) {
        mRecommendationItem = recommendationItem;
    }
}
