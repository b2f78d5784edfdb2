/*
 * A HorizontalScrollView whose drags come from a gesture detector instead of its own touch
 * handling. It reports each image in its first child as that image becomes visible or hidden.
 * onScroll moves the content and then runs one of two incremental scans, chosen by direction.
 * These scans grow or shrink the tracked range firstVisibleIndex..lastVisibleIndex and notify the
 * ShowStateListener. Every layout restores the saved scroll position and rebuilds the range from
 * index 0, so a layout must happen before the first scroll.
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.ScrollListener;

/**
 * Custom scroller that handles visibility of scrolled images.
 *  
 */
public class ImageHorizontalScroll extends HorizontalScrollView implements GestureHost<View>, ScrollListener {

    /**
     * Owns the gesture detector that delivers drags to onScroll.
     */
    private TouchDelegate<ImageHorizontalScroll> touchDelegate;

    /**
     * Set only in onContentChanged; its children must all be ImageViews, because the scans cast
     * them.
     */
    private ViewGroup childContainer;

    /**
     * Gets an image each time it enters or leaves the visible area during drags and layouts.
     */
    public interface ShowStateListener {
        public void onItemVisibilityChanged(ImageView item, boolean shown);
    }

    /**
     * Reused as the output rectangle of getLocalVisibleRect, so no Rect is allocated per check.
     */
    private Rect hitRect = new Rect();
    /**
     * Together with lastVisibleIndex, an inclusive range of images last reported shown; -1 means
     * nothing is tracked.
     */
    private int firstVisibleIndex = -1;
    private int lastVisibleIndex = -1;

    /**
     * Optional; every notification checks it for null first.
     */
    private ShowStateListener showStateListener;
    /**
     * Last scroll position, from setScrollX or dragging, reapplied after each layout pass.
     */
    private int scrollX;

    public ImageHorizontalScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Horizontal scroll type and this view as scroll listener make drag deltas arrive in onScroll.
     */
    public void init() {
        touchDelegate = new TouchDelegate<ImageHorizontalScroll>(this);
        IGestureDetector<View> gestureController = touchDelegate.getGestureDetector();
        gestureController.setScrollType(IGestureDetector.ScrollType.HORIZONTAL);
        gestureController.setScrollListener(this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return onTouch(ev);
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        return touchDelegate.onTouch(ev);
    }

    @Override
    public void onScroll(int x) {

        // The position is read back rather than adding x, since HorizontalScrollView clamps
        // scrolling to its content.
        super.scrollBy(x, 0);
        scrollX = getScrollX();

        // A positive x moves the content left, so images can appear on the right; x == 0 changes
        // nothing and skips both scans.
        if (x > 0) {
            updateRightVisibility();
        } else if (x < 0) {
            updateLeftVisibility();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplies the saved position after the superclass layout.
        setScrollX(scrollX);

        // Every layout re-reports all visible images as shown, without a hidden call first, so
        // listeners must tolerate repeats.
        onContentChanged();
    }

    /**
     * Re-reads the content container and resets the tracked visible range.
     * 
     * Side effects: internal references will be changed.
     */
    public void onContentChanged() {
        // Re-read on each layout, since the content child may have been replaced.
        childContainer = (ViewGroup) getChildAt(0);
        firstVisibleIndex = -1;
        lastVisibleIndex = -1;
        // With the range reset, this scans from index 0 and picks up every image now on screen.
        updateRightVisibility();
    }


    /**
     * Flings are ignored; only drag deltas in onScroll move the content.
     */
    @Override
    public void onFling(int l, int t, int oldl, int oldt) {
    }

    @Override
    public void cancel() {
        touchDelegate.cancel();
    }

    /**
     * Nothing happens on touch down; the delegate handles the pressed state.
     */
    @Override
    public void onTouchDown() {
    }

    @Override
    public IGestureDetector<View> getGestureController() {
        return touchDelegate.getGestureDetector();
    }

    /**
     * Content moved right: first trims images that left on the right edge, then extends the range
     * leftwards.
     */
    private void updateLeftVisibility() {
        // first we check if last visible element is still visible
        for (int i = lastVisibleIndex; i >= -1; i--) {
            // Passing below firstVisibleIndex means every tracked image has gone, so nothing is
            // tracked on the right any more.
            if (i < 0 || i < firstVisibleIndex) {
                lastVisibleIndex = -1;
                break;
            }
            ImageView imageView = (ImageView) childContainer.getChildAt(i);

            getHitRect(hitRect);
            // getLocalVisibleRect overwrites hitRect and returns true if any part of the image is
            // still on screen.
            if (imageView.getLocalVisibleRect(hitRect)) {
                lastVisibleIndex = i;
                break;
            } else {
                // Each image passed over here has left the view, so it is reported hidden.
                if (showStateListener != null) {
                    showStateListener.onItemVisibilityChanged(imageView, false);
                }
            }
        }
        // then we check left hand side
        for (int i = firstVisibleIndex - 1; i >= -1; i--) {
            if (i < 0) {
                break;
            }
            ImageView imageView = (ImageView) childContainer.getChildAt(i);

            getHitRect(hitRect);
            // Example: range 3..5 and a drag that brings child 2 on screen sets firstVisibleIndex
            // to 2 and reports child 2 shown.
            if (imageView.getLocalVisibleRect(hitRect)) {
                firstVisibleIndex = i;
                // If the first loop emptied the range, the first image found on the left also
                // becomes the right end.
                if (lastVisibleIndex < 0) {
                    lastVisibleIndex = i;
                }
                if (showStateListener != null) {
                    showStateListener.onItemVisibilityChanged(imageView, true);
                }
            } else {
                // Once something is tracked, the first hidden image ends the scan; with nothing
                // tracked, it keeps looking further left.
                if (lastVisibleIndex >= 0) {
                    break;
                }
            }
        }
    }

    /**
     * Content moved left, or a fresh scan: first extends the range rightwards, then drops images
     * that left on the left edge.
     */
    private void updateRightVisibility() {
        // first we check if there are some elements on the right outside view
        for (int i = lastVisibleIndex + 1; i < childContainer.getChildCount(); i++) {
            ImageView imageView = (ImageView) childContainer.getChildAt(i);

            getHitRect(hitRect);
            if (imageView.getLocalVisibleRect(hitRect)) {
                // With nothing tracked, the first visible image found also starts the range.
                if (lastVisibleIndex < 0) {
                    firstVisibleIndex = i;
                }
                lastVisibleIndex = i;
                if (showStateListener != null) {
                    showStateListener.onItemVisibilityChanged(imageView, true);
                }
            } else {
                // Visible images are contiguous, so after the range has started the first hidden
                // image stops the scan; before that, off-screen images on the left are skipped.
                if (lastVisibleIndex >= 0) {
                    break;
                }
            }
        }

        // then we check left hand side
        for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
            if (i < 0) {
                continue;
            }
            // Example: range 2..4 and a drag that shows child 5 and hides child 2 reports 5 shown
            // and 2 hidden, giving 3..5.
            ImageView imageView = (ImageView) childContainer.getChildAt(i);

            getHitRect(hitRect);
            if (imageView.getLocalVisibleRect(hitRect)) {
                // The first image still visible becomes the new left end, and the scan stops
                // there.
                firstVisibleIndex = i;
                break;
            } else {
                if (showStateListener != null) {
                    showStateListener.onItemVisibilityChanged(imageView, false);
                }
                // Reached only when every tracked image has gone, e.g. after a long jump; the
                // recursive call starts again from index 0.
                if (i == lastVisibleIndex) {
                    // none of the tracked range is left, so scan again from the start
                    firstVisibleIndex = -1;
                    lastVisibleIndex = -1;
                    updateRightVisibility();
                    return;
                }
            }
        }
    }

    /**
     * Replaces any earlier listener, and null stops the notifications.
     */
    public void setShowStateChangeListener(ShowStateListener listener) {
        showStateListener = listener;
    }
    
    /**
     * Keeps the saved position in step, so the next layout restores this value instead of an older
     * one.
     */
    @Override
    public void setScrollX(int position) {
        super.setScrollX(position);
        scrollX = position;
    }

}
