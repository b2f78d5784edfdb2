/*
 * Binds recommendation items to rows of a RecyclerView. The list is the caller's own, held by
 * reference, so the caller appends to it and sends the notify call, while clear empties it for
 * both. Each bind strips a row's earlier content views after its first child, then attaches the
 * item's thumbnail, title and optional branding views, styled with app typefaces.
 */
package com.evririo.lockscreen.plugins.taboola;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Typefaces;
import com.cyratra.android.api.RecommendationItem;
import com.cyratra.android.api.RecommendationView;

import java.util.List;

class FeedAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds Object entries; onBindViewHolder casts each one to RecommendationItem.
     */
    private List<Object> mData;

    private static class ItemViewHolder
            extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;

        ItemViewHolder(LinearLayout v) {
            super(v);
            itemLayout = v;
        }
    }

    FeedAdapter(List<Object> data) {
        this.mData = data;
    }

    public void clear() {
        this.mData.clear();
        notifyDataSetChanged();
    }

    /**
     * All rows share one view type, so any recycled holder can show any item.
     */
    @Override
    public int getItemViewType(final int position) {
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {

        // Inflated with the current lock screen activity's inflater against the parent but not
        // attached to it; the layout root must be a LinearLayout for the cast.
        LinearLayout v = (LinearLayout) LayoutInflater.from(LockerActivity.getCurrentActivity())
                .inflate(R.layout.taboola_feed_item, parent, false);

        ItemViewHolder vh = new ItemViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecommendationItem recommendationItem = (RecommendationItem) mData.get(position);
        LinearLayout layout = ((ItemViewHolder) holder).itemLayout;

        // Removes whatever sits at index 1 up to four times, so only the row's first child remains
        // before the new views go in.
        for(int index = 0; index <= 3; ++index) {
            if(layout.getChildAt(1) != null) {
                layout.removeViewAt(1);
            }
        }
        com.cyratra.android.api.ThumbnailImageView thumbnailImageView =
                recommendationItem.getThumbnailView(layout.getContext());
        RecommendationView title = recommendationItem.getTitleView(layout.getContext());
        title.setTypeface(Typefaces.WhitneyBold.getInstance(layout.getContext()));
        // Items without branding have no branding view.
        RecommendationView brand = recommendationItem.getBrandingView(layout.getContext());
        if (brand != null) {
            brand.setTypeface(Typefaces.WhitneySemibold.getInstance(layout.getContext()));
        }
        // The item's views may still sit in another row, and Android throws when a view that has a
        // parent is added again, so each is detached first.
        removeFromParent(thumbnailImageView);
        removeFromParent(title);
        if (brand != null) {
            removeFromParent(brand);
        }

        layout.addView(thumbnailImageView);
        layout.addView(title);
        if (brand != null) {
            layout.addView(brand);
        }
        // The item is marked visible only after its views are in the row.
        recommendationItem.markVisible();
    }
    
    private void removeFromParent(View v) {
        LinearLayout layout = (LinearLayout) v.getParent();
        if(layout != null) {
            layout.removeView(v);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
