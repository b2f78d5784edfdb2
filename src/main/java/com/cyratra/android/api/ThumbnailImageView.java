/*
 * Shows a thumbnail and decides when its RecommendationItem counts as seen or clicked. Attaching
 * to a window reports the item, and whenever the view is shown it starts a ViewTracker. The
 * tracker calls onViewVisible until at least half the view is on screen; after that the item is
 * notified and tracking is dropped for good. Clicks go through a listener fixed in the
 * constructor. Each click is checked against where the last touch ended, then passed to the item.
 */
package com.cyratra.android.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ThumbnailImageView extends ImageView {
    private static final String TAG = ThumbnailImageView.class.getSimpleName();


    private RecommendationItem mRecommendationItem;
    @Nullable
    private ViewTracker visibilityTracker;

    private float lastTouchY;

    ThumbnailImageView(Context context) {
        super(context);
        // super is used because this class's own setOnClickListener throws, which keeps this
        // listener from being replaced.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThumbnailImageView.this.onClick();
            }
        });
        visibilityTracker = new ViewTracker(this);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        throw new UnsupportedOperationException("To set custom onClick handling use TaboolaSDK.setOnClickListener()");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // setRecommendationItem must have been called before the view is attached.
        mRecommendationItem.reportAttached();
        com.cyratra.android.utils.Logger.d(TAG, "onAttachedToWindow: isShown() " + isShown());

        if (isShown()) {
            startVisibilityTracking();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        com.cyratra.android.utils.Logger.d(TAG, "onVisibilityChanged: isShown() " + isShown());
        if (isShown()) {
            startVisibilityTracking();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopVisibilityTracking();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // This is recorded before super handles the event, because super is what ends up
            // triggering onClick, which reads this value.
            lastTouchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    void startVisibilityTracking() {
        if (visibilityTracker != null) {
            visibilityTracker.startTracking();
        }
    }

    void stopVisibilityTracking() {
        if (visibilityTracker != null) {
            visibilityTracker.stopTracking();
        }
    }

    void onViewVisible() {
        if (isVisible()) {
            mRecommendationItem.onBecameVisible();
            stopVisibilityTracking();
            // Dropping the tracker stops any later visibility reports for this view.
            visibilityTracker = null;
        }
    }

    private void onClick() {
        int height = getHeight();
        // The edge margin is 5.5% of the height, capped at 22 px. A 200 px view gives 11 px, while
        // a 600 px view would give 33 px and is cut to 22 px.
        int margin = (int) (height * 0.055);
        final int maxMargin = 22;
        if (maxMargin <= margin) {
            margin = maxMargin;
        }
        if (lastTouchY > margin && lastTouchY < height - margin) {
            mRecommendationItem.handleClick(getContext());
        } else {
            com.cyratra.android.utils.Logger.d(TAG, "onClick: click ignored, because click was performed at the very edge of the view");
        }
    }


    private boolean isVisible() {
        return com.cyratra.android.utils.ViewUtils.getVisiblePercentage(this) >= 50;
    }

    void setRecommendationItem(RecommendationItem recommendationItem) {
        mRecommendationItem = recommendationItem;
    }
}
