/*
 * Shows adapter items as a vertical list painted directly onto a canvas, keeping only the views
 * that cover the visible height. visibleViews holds items firstIndex through mLastIndex in order.
 * firstOffset is the y of the first view's top, and remainder is how far the last view reaches
 * past mHeight. scrollBy moves this window, recycling views that leave it into per-view-type pools
 * and taking from those pools when items enter. draw stacks the views downward from firstOffset,
 * and onTouch routes events to the child under the finger. layout must have set a size before
 * views are built.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.evririo.lockscreen.plugins.external.PluginListAdapter;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.animation.ScrollAnimation;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.child.StaggeredOffsets;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Provides list functionality, placing list inside canvas. <br>
 *     Each list element can be recycled and reused by scroller to reduce memory consumption
 */
public class RecyclingScroller extends DataSetObserver implements TouchHandler {
    /**
     * Always ordered from firstIndex to mLastIndex, so the position in the list equals the adapter
     * index minus firstIndex.
     */
    private LinkedList<View> visibleViews = new LinkedList<View>();
    private int mWidth = -1;
    private int mHeight = -1;
    private int firstOffset = 0;
    /**
     * Stays -1 until layout places items.
     */
    private int firstIndex = -1;
    private int mLastIndex = -1;
    /**
     * Positive means the last view overflows the bottom by that many pixels; negative means a gap
     * is left below it.
     */
    private int remainder = 0;

    /**
     * Indexed by adapter view type; rebuilt whenever the adapter changes.
     */
    private ArrayList<Queue<View>> recyclePools = new ArrayList<Queue<View>>();
    private ScrollAnimation childAnimation;
    private Adapter adapter;
    private ScrollTarget footerAdapter;
    /**
     * The child that received the last touch; cleared on up or cancel, or replaced when another
     * child is hit.
     */
    private TouchHandler activeTouch; // can be null!
    /**
     * Running sum of all scroll amounts, reset to -firstOffset whenever the top item is reached.
     */
    private int overscroll;
    /**
     * Registered with the adapter through a weak wrapper, so the adapter does not hold this
     * scroller strongly.
     */
    private DataSetObserver adapterObserver = new WeakDataSetObserver(this);

    private StaggeredOffsets childProgress = new StaggeredOffsets();
    private float progress = 0;
    /**
     * When true, every child shares one horizontal offset; otherwise StaggeredOffsets gives each
     * visible child its own offset.
     */
    private boolean singleProgress = true; // instead of staggered one

    public void setAdapter(Adapter adapter) {
        if( this.adapter != adapter) {
            // Unregisters from the previous adapter so it stops calling back into this scroller.
            if( this.adapter != null) {
                this.adapter.unregisterDataSetObserver(adapterObserver);
            }
            this.adapter = adapter;

            if( this.adapter != null ) {
                this.adapter.registerDataSetObserver(adapterObserver);
                // Views and pools of the old adapter are discarded because view types may differ;
                // one new pool is created per view type of the new adapter.
                clearViews();
                recyclePools.clear();
                for( int i=0; i< this.adapter.getViewTypeCount(); ++i )
                    recyclePools.add(new LinkedList<View>());
            }
            // An adapter that also implements ScrollTarget supplies the footer drawn below the
            // last item.
            footerAdapter = (adapter instanceof ScrollTarget) ? (ScrollTarget) adapter : null;
            layout(mWidth, mHeight);
        }
    }

    /**
     * Stores the size even when nothing gets laid out, so a later setAdapter or onChanged can
     * reuse it.
     */
    public void layout(int width, int height) {
        mWidth = width;
        mHeight = height;

        // An absent or empty adapter leaves no views and resets all scroll state.
        if( adapter == null || adapter.isEmpty()) {
            clearViews();
            return;
        }

        if( adapter instanceof PluginListAdapter )
            ((PluginListAdapter)adapter).setSize(mWidth, mHeight);

        if( firstIndex >=0 && !visibleViews.isEmpty()) {
            // recycle existing views first to maintain number consistency
            for( int i = firstIndex; i<=mLastIndex && !visibleViews.isEmpty(); ++i ) {
                recycleViewAt(i, visibleViews.removeFirst());
            }
        }

        // A fresh list starts at the first item.
        if( firstIndex<=-1 && adapter.getCount()>0)
            firstIndex = 0;

        // Appends views from firstIndex until their heights, starting at firstOffset, cover
        // mHeight or the adapter runs out. Example: mHeight 800, firstOffset 0 and items of height
        // 300 give three views totalling 900, so mLastIndex is firstIndex+2 and remainder is 100.
        int current = firstIndex - 1;
        int totalHeight = firstOffset;
        while( totalHeight<mHeight && current+1<adapter.getCount()) {
            ++current; // start with first view so all views have same number (firstView + 1)
            View view = prepareView(getRecyclePool(current).poll(), current);
            visibleViews.addLast(view);
            totalHeight += view.getHeight();
            mLastIndex = current;
        }
        remainder = totalHeight - mHeight;
    }

    private void recycleViewAt(int position, View view) {
        getRecyclePool(position).add(view);
        if (adapter instanceof RecycleAwareAdapter) {
            ((RecycleAwareAdapter) adapter).onViewRecycled(view);
        }
    }

    private View prepareView(View view, int index) {
        // The pooled view, which may be null, is passed as convertView so the adapter can rebind
        // it.
        view = adapter.getView(index, view, null);

        // While a child animation runs, every other item being bound is told its scroll has
        // finished; only the animated index is left as it is.
        if( childAnimation != null &&
                index != childAnimation.getIndex() &&
                childAnimation.isAnimationRunning() &&
                view instanceof ScrollCallback) {

            ((ScrollCallback)view).onScrollFinished();
        }

        measureView(view);
        int totalHeight = view.getMeasuredHeight();
        // The width is always mWidth; the height is whatever the view measured.
        view.layout(0, 0, mWidth, totalHeight);
        return view;
    }

    /** @see #recycleViewAt(int, android.view.View) */
    private View obtainViewAt(int index) {
        return prepareView(getRecyclePool(index).poll(), index);
    }

    private void measureView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int height;
        // Without a positive layout height the view chooses its own height; otherwise its layout
        // height is enforced exactly.
        if( params == null || params.height<=0) {
            height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        } else {
            height = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                     height);
    }

    private Queue<View> getRecyclePool(int index) {
        // The pool is chosen by the item's view type, so a pooled view is only offered back for an
        // item of the same type.
        int type = adapter.getItemViewType(index);
        if( type == Adapter.IGNORE_ITEM_VIEW_TYPE )
            type = 0; // ignored view types share the first pool
        return recyclePools.get(type);
    }

    /**
     * Each view is translated to the running sum of heights from firstOffset. In single-progress
     * mode every view takes the first offset; otherwise each takes its own. Either is scaled by width.
     */
    public void draw( Canvas canvas ) {
        // Binds the animation to the view currently showing the animated index before advancing
        // it.
        if (childAnimation != null && childAnimation.isAnimationRunning()) {
            updateAnimatedChild();
            childAnimation.update();
        }

        int totalHeight = firstOffset;
        // add child-specific progress
        if( !singleProgress ) {
            childProgress.setCount(visibleViews.size());
        }
        // Offsets are fractions of the width; e.g. an offset of 0.25 with mWidth 400 shifts a
        // child 100 px to the right.
        float[] childOffsets = childProgress.computeOffsets(progress);

        int i=-1;
        for( View view: visibleViews ) {
            ++i;
            int xOffset = (int) ((singleProgress ? childOffsets[0] : childOffsets[i])*mWidth);
            canvas.save();
            canvas.translate(xOffset, totalHeight);
            // Each view is laid out at (0,0), so its own bounds are the clip at the translated
            // origin.
            canvas.clipRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            // Pre-draw listeners are fired by hand before each view is drawn onto this canvas.
            view.getViewTreeObserver().dispatchOnPreDraw();
            view.draw(canvas);
            canvas.restore();
            totalHeight += view.getHeight();
        }

        // The footer is drawn only when the last item ends above the bottom edge and the
        // ScrollTarget reports that it can scroll.
        if( remainder < 0 && footerAdapter!=null && footerAdapter.canScroll()) {
            canvas.save();
            canvas.translate(0, totalHeight);
            View view = footerAdapter.getScrollView();
            // A footer that has not been laid out yet gets a minimum of half the scroller's height
            // and is measured once; later frames reuse that layout.
            if( view.getHeight()<=0) {
                view.setMinimumHeight(mHeight/2);
                measureView(view);
                int viewHeight = view.getMeasuredHeight();
                view.layout(0, 0, mWidth, viewHeight);
            }

            canvas.clipRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.getViewTreeObserver().dispatchOnPreDraw();
            view.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Scrolls the list content by the given number of pixels, recycling views that leave
     * the visible area and adding views that enter it.
     */
    public void scrollBy(int by) {
        // Positive values move the content up and negative values move it down.
        if( by == 0 || adapter == null)
            return;

        overscroll += by;
        if( by > 0 ) {
            // scroll up: drop views leaving the top, append new ones at the bottom
            int newOffset = firstOffset - by;
            View ofirstView = visibleViews.isEmpty() ? null : visibleViews.getFirst();
            // A view is dropped only when its bottom would be above 0. Example: firstOffset -50,
            // by 100 and height 120 give -150+120 = -30, so the view goes and newOffset becomes
            // -30 for the next view.
            while (ofirstView != null && newOffset + ofirstView.getHeight() < 0) {
                // alter list first, so it will not be inconsistent in case of exception
                if( !visibleViews.isEmpty())
                    visibleViews.removeFirst();
                recycleViewAt(firstIndex, ofirstView);
                newOffset += ofirstView.getHeight();
                ++firstIndex;
                if( !visibleViews.isEmpty()) {
                    ofirstView = visibleViews.getFirst();
                } else {
                    // Once every visible view has scrolled away, the next item is built directly
                    // so the loop can keep skipping whole items.
                    ofirstView = firstIndex < adapter.getCount()
                            ? prepareView(getRecyclePool(firstIndex).poll(), firstIndex)
                            : null;
                }
            }
            firstOffset = newOffset;

            // The remainder shrinks by the scroll amount, and items are appended while a gap would
            // show at the bottom.
            int rmndr = remainder;
            rmndr -= by;
            // maintain visible area by appending items
            while( rmndr < 0 && mLastIndex+1<adapter.getCount()) {
                ++mLastIndex;
                View view = obtainViewAt(mLastIndex);
                // If the top loop skipped past items that were never shown, the new view goes
                // straight back to its pool instead of into the list.
                if( mLastIndex >= firstIndex )
                    visibleViews.addLast(view);
                else recycleViewAt(mLastIndex, view);

                rmndr += view.getHeight();
            }
            remainder = rmndr;
        } else if( by < 0 ) {
            int rmndr = remainder;
            rmndr -= by;

            // scroll down: drop views leaving the bottom
            View lview = visibleViews.isEmpty() ? null : visibleViews.getLast();
            // Recycles lview only while the bottom still overflows after subtracting its whole
            // height, that is, while it lies entirely below the bottom edge.
            while( lview != null && rmndr - lview.getHeight() > 0 ) {
                // note how list is altered first
                if( !visibleViews.isEmpty())
                    visibleViews.removeLast();

                recycleViewAt(mLastIndex, lview);
                rmndr -= lview.getHeight(); // view is not visible right now
                --mLastIndex;

                if( !visibleViews.isEmpty()) {
                    lview = visibleViews.getLast();
                } else {
                    lview = mLastIndex>0
                        ? obtainViewAt(mLastIndex)
                        : null;
                }
            }
            remainder = rmndr;

            // and prepend items on top
            int offset = firstOffset;
            offset -= by;
            // Prepends items while a gap shows above the first view; firstOffset ends negative by
            // the overhang of the new first view.
            while( firstIndex >0 && offset>0 ) {
                --firstIndex;
                View view = obtainViewAt(firstIndex);
                offset -= view.getHeight();
                if( firstIndex <= mLastIndex )
                    visibleViews.addFirst(view);
                else recycleViewAt(firstIndex, view);
            }
            firstOffset = offset;
        }

        // At the top, overscroll follows the real offset; e.g. a 40 px gap above the first item
        // gives an overscroll of -40.
        if( firstIndex <= 0 ) {
            // indicate how much pixels we have scrolled or can scroll
            overscroll = -firstOffset;
        }
    }

    public boolean isAnimating() {
        return childAnimation!=null
                ? childAnimation.isAnimationRunning()
                : false;
    }

    public void setScrollEnabled(boolean enabled) {
        // Enabling scrolling switches to staggered per-child offsets sized to the visible views;
        // disabling it uses one shared offset.
        singleProgress = !enabled;
        if( enabled ) {
            childProgress.setCount(visibleViews.size());
        } else childProgress.setCount(1);
    }

    public void setProgress( float progress ) {
        this.progress = progress;
    }

    public void setProgressDirection(AbstractAnimatedChild.ProgressDirection direction) {
        childProgress.setDirection(direction);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        boolean used = false;
        int eventY = (int) event.getY();
        int totalHeight = firstOffset;

        View targetView = null;
        // Picks the first visible view whose bottom is at or below the touch y; totalHeight is
        // left as that view's top.
        for( View view: visibleViews ) {
            int viewHeight = view.getHeight();
            if( eventY <= totalHeight + viewHeight ) {
                targetView = view;
                break;
            }
            totalHeight += viewHeight;
        }

        // A touch below all views only ends the active child's gesture, and only on up or cancel.
        if( targetView == null) {
            if( activeTouch != null ) {
                if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
                    cancel();
            }
        } else {
            // translate the event into the child's coordinates
            MotionEvent newEvent = MotionEvent.obtain(event);
            newEvent.setLocation(newEvent.getX(), newEvent.getY() - totalHeight);

            if( targetView instanceof TouchHandler ) {
                // Moving onto a different touch-handling child cancels the previous one first.
                if( targetView != activeTouch )
                    cancel();
                activeTouch = (TouchHandler) targetView;
                used = activeTouch.onTouch(newEvent);
            }

            newEvent.recycle();
            if( activeTouch != null) {
                if( newEvent.getAction() == MotionEvent.ACTION_UP || newEvent.getAction() == MotionEvent.ACTION_CANCEL )
                    cancel();
            }
        }
        return used;
    }

    @Override
    public void cancel() {
        if( activeTouch != null) {
            activeTouch.cancel();
            activeTouch = null;
        }
    }

    /**
     * Resets the window to empty and empties every pool, so no old views stay available for reuse.
     */
    public void clearViews() {
        overscroll =
            firstOffset =
            remainder = 0;
        firstIndex =
            mLastIndex = -1;
        activeTouch = null;

        visibleViews.clear();
        for( Queue<View> pool: recyclePools )
            pool.clear();
    }


    @Override
    public void onChanged() {
        // Starts a running child animation over again.
        if (childAnimation != null && childAnimation.isAnimationRunning())
            childAnimation.start();
        // If the first shown item no longer exists, the window resets to the top. Otherwise the
        // views are dropped without being pooled, and layout rebuilds them at the same firstIndex
        // and offset.
        if( firstIndex >= adapter.getCount() )
            clearViews();
        else visibleViews.clear();

        layout(mWidth, mHeight);
        // Requests a redraw of the shared surface when one exists.
        if( SurfaceView.getInstance() != null)
            SurfaceView.getInstance().invalidateView();
    }

    /**
     * @return accumulated scroll offset; once the first item is reached it equals the negated top offset
     */
    public int getOverscroll() {
        return overscroll;
    }

    /**
     * @return gap above the first item while the top of the list is visible, or 0 otherwise
     */
    public int getLeadingGap() {
        return firstIndex <= 0 && firstOffset > 0
            ? firstOffset
            : 0;
    }

    /**
     * @return current possible overscroll on bottom if it's visible, or 0 if it's not
     */
    public int getTrailingOverscroll() {
        // Non-zero only when the last item is shown, ends above the bottom, and overscroll is
        // positive. The returned gap is capped by overscroll: remainder -60 with overscroll 40
        // returns -40, and with overscroll 100 it returns -60.
        return adapter != null && mLastIndex >= adapter.getCount()-1 && overscroll >0 && remainder<0
               ? (-remainder > overscroll ? -overscroll : remainder)
                : 0;
    }

    public int getRemainder() {
        return remainder;
    }


    private void updateAnimatedChild() {
        // Converts the adapter index to a position in visibleViews; nothing happens while the
        // animated item is off screen.
        if (childAnimation.getIndex() >= firstIndex && childAnimation.getIndex() <= mLastIndex) {
            int index = childAnimation.getIndex() - firstIndex;
            View v = visibleViews.get(index);

            if (v instanceof ScrollCallback)
                childAnimation.setScroller((ScrollCallback) v);
        }
    }
}
