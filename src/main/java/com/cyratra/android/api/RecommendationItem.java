/*
 * Represents one recommended item whose annotated fields Gson fills, and builds the Android views
 * that show it. Each view getter returns the view it cached through a weak reference while that
 * view is still alive. Otherwise it creates a new view, styles it, links it back to this item and
 * caches it. Views report attachment and visibility through this item to its RecommendationList,
 * which notifies RecommendationsManager once per list. After the first visibility report the item
 * stops tracking all its views. handleClick forwards a click only after the item has been visible
 * for longer than the manager's request timeout, while openItem forwards without those checks.
 */
package com.cyratra.android.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommendationItem {
    private static final String TAG = RecommendationItem.class.getSimpleName();

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("id")
    private String id;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("name")
    private String name;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("url")
    private String url;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("type")
    private String type;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("origin")
    private String origin;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("branding")
    private String brandingText;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("thumbnail")
    private List<Thumbnail> thumbnails = new ArrayList<>();

    /**
     * Filled through setTrackingParams and handed out unchanged by getTrackingParams.
     */
    private Map<String, String> trackingParams;
    /**
     * Must be set before a thumbnail view is built or any view event arrives, since
     * getThumbnailView, openItem, reportAttached and onBecameVisible all dereference it.
     */
    private RecommendationList mPlacement;

    /**
     * Weak references let each getter reuse a view the UI still holds, without keeping views alive
     * after the UI drops them.
     */
    private WeakReference<ThumbnailImageView> thumbnailViewRef;
    private WeakReference<RecommendationView> titleViewRef;
    @Nullable
    private WeakReference<RecommendationView> brandingViewRef;
    @Nullable
    private WeakReference<RecommendationView> originViewRef;

    /**
     * 0 means the item has never been seen; only the first visible time is kept, so later reports
     * do not push back the click delay.
     */
    private long firstVisibleTime = 0;
    private boolean wasVisible = false;

    @NonNull
    public ThumbnailImageView getThumbnailView(Context context) {
        ThumbnailImageView view;
        if (thumbnailViewRef != null && thumbnailViewRef.get() != null) {
            view = thumbnailViewRef.get();
        } else {
            view = new ThumbnailImageView(context);

            // The thumbnail size comes from the first placement in the owning request's map, in
            // HashMap iteration order. For a request built by cloneForPlacement, that map holds
            // exactly one placement.
            PlacementRequest request = mPlacement.getRequest().getPlacements().values().iterator().next();
            int thumbnailHeight = request.getThumbnailHeight();
            int thumbnailWidth = request.getThumbnailWidth();
            if (thumbnailHeight != 0 && thumbnailWidth != 0) {
                view.setMinimumWidth(thumbnailWidth);
                view.setMinimumHeight(thumbnailHeight);
            }
            view.setAdjustViewBounds(true);
            view.setRecommendationItem(this);

            // Only the first thumbnail is used, and at least one must exist; an empty list makes
            // get(0) throw IndexOutOfBoundsException.
            RequestCreator builder = Picasso.with(context).load(thumbnails.get(0).getUrl());
            Drawable placeholder = RecommendationsManager.getInstance().getPlaceholder();
            if (placeholder != null) {
                builder.placeholder(placeholder);
            }
            builder.into(view);
            thumbnailViewRef = new WeakReference<>(view);
        }
        return view;
    }

    @NonNull
    public RecommendationView getTitleView(Context context) {
        RecommendationView view;
        if (titleViewRef != null && titleViewRef.get() != null) {
            view = titleViewRef.get();
        } else {
            view = new RecommendationView(context);
            view.setRecommendationItem(this);
            view.setText(name);
            view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            view.setTextSize(16);
            view.setTextColor(Color.BLACK);
            titleViewRef = new WeakReference<>(view);
        }
        return view;
    }

    @Nullable
    public RecommendationView getBrandingView(Context context) {
        RecommendationView view;
        if (brandingViewRef != null && brandingViewRef.get() != null) {
            view = brandingViewRef.get();
        } else if (TextUtils.isEmpty(brandingText)) {
            view = null;
        } else {
            view = new RecommendationView(context);
            view.setRecommendationItem(this);
            view.setText(brandingText);
            view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            view.setTextSize(11);
            view.setTextColor(Color.rgb(153, 153, 153));
            brandingViewRef = new WeakReference<>(view);
        }
        return view;
    }

    /**
     * Fetches the first thumbnail into Picasso's cache without a target, using the application
     * context, so a later getThumbnailView can load it from there.
     */
    public void prefetchThumbnail() {
        Context context = RecommendationsManager.getInstance().getApplicationContext();
        Picasso.with(context)
                .load(thumbnails.get(0).getUrl())
                .fetch();
    }

    /**
     * Unlike handleClick, this forwards the click without checking visibility or the timeout.
     */
    public void openItem(Context context) {
        RecommendationsManager.getInstance().handleItemClick(context, mPlacement.getName(), mPlacement.getId(), id, url, isOrganic(), type);
    }

    /**
     * 手动将一个推荐项目标记为可见。
     */
    public void markVisible() {
        onBecameVisible();
    }

    /**
     * @return 获取跟踪参数
     */
    public Map<String, String> getTrackingParams() {
        return trackingParams;
    }

    void reportAttached() {
        mPlacement.reportView();
    }

    void onBecameVisible() {
        com.cyratra.android.utils.Logger.d(TAG, "RecommendationItemVisible: " + id);

        // Only the first visibility sets this, so the click delay in handleClick counts from the
        // first time the item was seen.
        if (firstVisibleTime == 0) {
            firstVisibleTime = System.currentTimeMillis();
        }
        wasVisible = true;
        mPlacement.reportVisible();
        // Once the item counts as visible, none of its views need to keep checking visibility.
        stopTrackingViews();
    }

    void handleClick(Context context) {
        if (!wasVisible) {
            com.cyratra.android.utils.Logger.d(TAG, "onViewClick: click ignored, because item is not considered visible");
            return;
        }
        int requestTimeout = RecommendationsManager.getInstance().getRequestTimeout();
        // Example: with a timeout of 500 ms and first visibility at t=1000, a click at t=1400
        // gives 1500 < 1400, which is false, so it is ignored. A click at t=1600 is forwarded.
        if (firstVisibleTime + requestTimeout < System.currentTimeMillis()) {

            RecommendationsManager.getInstance().handleItemClick(context, mPlacement.getName(), mPlacement.getId(), id, url, isOrganic(), type);
        } else {
            com.cyratra.android.utils.Logger.d(TAG, "onViewClick: click ignored, because item was visible for less than " + requestTimeout + " ms");
        }
    }

    private void stopTrackingViews() {
        if (thumbnailViewRef != null && thumbnailViewRef.get() != null) {
            thumbnailViewRef.get().stopVisibilityTracking();
        }
        if (titleViewRef != null && titleViewRef.get() != null) {
            titleViewRef.get().stopImpressionTracking();
        }
        if (brandingViewRef != null && brandingViewRef.get() != null) {
            brandingViewRef.get().stopImpressionTracking();
        }
        if (originViewRef != null && originViewRef.get() != null) {
            originViewRef.get().stopImpressionTracking();
        }
    }

    void setPlacement(RecommendationList placement) {
        this.mPlacement = placement;
    }

    void setTrackingParams(Map<String, String> trackingParams) {
        this.trackingParams = trackingParams;
    }

    boolean isOrganic() {
        // Matches "organic" in any letter case; a null origin gives false.
        return "organic".equalsIgnoreCase(origin);
    }

    private static class Thumbnail {
        @com.google.gson.annotations.Expose
        @com.google.gson.annotations.SerializedName("url")
        private String url;

        String getUrl() {
            return url;
        }
    }
}
