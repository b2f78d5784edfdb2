/*
 * Shows a shadow overlay, a RelativeLayout with a gradient strip, inside a container supplied by a
 * SliderViewController. show builds the overlay on the UI thread and marks it visible. A later
 * onDraw adds it once, with layout params taken from the stored bounds. hide removes it and drops
 * the reference, so the next show builds a fresh one. While the overlay is attached, the unlock
 * gesture of its parent is disabled.
 */
package com.evririo.lockscreen.ui.child;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.UnlockableRelativeLayout;
import com.evririo.lockscreen.ui.sliderPlugin.SliderViewController;

public class SliderViewHelper {


    /**
     * Filled in lazily from the current activity in onDraw when nothing has set it.
     */
    protected SliderViewController mSliderViewController;

    private View mView;

    protected RelativeLayout shadowLayout = null;

    /**
     * Set when the overlay attaches or draws, and cleared when it detaches.
     */
    public boolean shadowAttached = false;
    /**
     * Makes sure addToContainer runs at most once between a show and the following hide.
     */
    protected boolean shadowAdded = false;
    protected boolean visible = false;

    /**
     * Stores the last layout call's bounds, used both when adding the overlay and when updating it
     * in place.
     */
    private final Rect bounds = new Rect();
    private boolean drawShadow = true;

    public void setSliderViewController(SliderViewController controller) {
        mSliderViewController = controller;
    }

    /**
     * @param cnv
     */
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas cnv) {

        if (mView != null) {

            // set slider view controller automatically if it is null
            if (mSliderViewController == null) {
                mSliderViewController = LockerActivity.getCurrentActivity();
                if (mSliderViewController == null) {
                    return;
                }
            }

            // add shadow to parent
            if (visible && !shadowAdded && shadowLayout != null && mView != null) {
                // Set before adding so that later draws do not add the overlay again.
                shadowAdded = true;

                RelativeLayout.LayoutParams params = createLayoutParams(bounds);

                mSliderViewController.addToContainer(shadowLayout, params, mView, true);
            }
        }
    }

    private static RelativeLayout.LayoutParams createLayoutParams(Rect bounds) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        // With bounds.top 100 and an inset top of 24, the top margin is 124. Without a current
        // activity the inset is 0.
        params.topMargin = bounds.top + getTopInset();
        return params;
    }

    private static int getTopInset() {
        return LockerActivity.getCurrentActivity() != null ? LockerActivity.getCurrentActivity().getInsetsRect().top : 0;
    }

    /**
     * create shadow layout
     */
    public void show() {

        if (mView == null) {
            return;
        }

        mView.destroyDrawingCache();

        // first try to make shadow layout
        if (shadowLayout == null) {
            // The overlay is a View, so it is built on the UI thread. show returns before the
            // overlay exists.
            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the task, because an earlier posted task may already
                    // have created the layout.
                    if (shadowLayout == null && mSliderViewController != null) {
                        Context context = mSliderViewController.getContext();
                        shadowLayout = new ShadowLayout(context);
                    }

                    SurfaceView surface = SurfaceView.getInstance();
                    if (surface != null) {
                        surface.invalidateView();
                    }
                }
            });
        }

        // Set at once so that the first onDraw after the overlay exists adds it.
        visible = true;

        SurfaceView surface = SurfaceView.getInstance();
        if (surface != null) {
            surface.invalidateView();
        }
    }


    /**
     * hide shadow layout
     */
    public void hide() {
        visible = false;
        // An overlay that was built but never added is kept, and the next show reuses it.
        if (shadowAdded) {
            shadowAdded = false;

            if (mSliderViewController != null) {
                mSliderViewController.removeFromContainer(shadowLayout);
            }
            // Dropping the reference makes the next show build a new overlay.
            shadowLayout = null;
        }
    }

    /**
     * set the view the shadow layout is added with
     *
     * @param view
     */
    public void setView(View view) {
        this.mView = view;
    }

    /**
     * set the bounds of the shadow layout
     *
     * @param l
     * @param t
     * @param w
     * @param h
     */
    public void layout(int l, int t, int w, int h) {

        // The arguments are left, top, width and height, so layout(0, 50, 300, 200) gives the rect
        // (0, 50, 300, 250).
        bounds.set(l, t, l + w, t + h);

        View frame = shadowLayout;
        // An attached layout has its margins and size updated in place. Otherwise the bounds are
        // used when it is next added.
        if (frame != null && frame.getParent() != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
            params.width = bounds.width();
            params.height = bounds.height();
            params.leftMargin = bounds.left;
            params.topMargin = bounds.top + getTopInset();

            // The parent is asked to lay out again so the changed params take effect.
            frame.getParent().requestLayout();
        }
    }

    public void setShadowEnabled(boolean b) {
        // Read by dispatchDraw on every frame, so the change shows at the next draw.
        drawShadow = b;
    }

    /**
     * draws the top shadow gradient
     */
    private class ShadowLayout extends RelativeLayout {

        private GradientDrawable shadowDrawable;

        public ShadowLayout(Context context) {
            super(context);

            shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    ContextCompat.getColor(context, R.color.slider_shadow_new_guidelines), 0});
            // Alpha 90 out of 255 draws the gradient at about a third of its opacity.
            shadowDrawable.setAlpha(90);
        }

        @Override
        protected void onDraw(Canvas cnv) {
            super.onDraw(cnv);

            if (!shadowAttached) {
                shadowAttached = true;
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The gradient is drawn after the children, so it lies on top of them.
            super.dispatchDraw(canvas);

            if (drawShadow) {
                shadowDrawable.draw(canvas);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // The gradient fills a strip 15 pixels high across the full width at the top.
            shadowDrawable.setBounds(0, 0, getWidth(), 15);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            // The cast below expects the parent to be an UnlockableRelativeLayout. Any other
            // parent type throws a ClassCastException.
            shadowAttached = false;

            ((UnlockableRelativeLayout) getParent()).setUnlockGestureEnabled(true);
        }

        @Override
        protected void onAttachedToWindow() {
            // The attach code re-enables nothing. The unlock gesture stays off until the overlay
            // detaches.
            super.onAttachedToWindow();

            if (!shadowAttached) {
                shadowAttached = true;
            }

            ((UnlockableRelativeLayout) getParent()).setUnlockGestureEnabled(false);
        }
    }
}
