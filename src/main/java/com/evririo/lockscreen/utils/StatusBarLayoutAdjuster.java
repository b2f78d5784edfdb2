/*
 * Resizes the activity's top content view to the visible window height while the hide-status-bar
 * setting is on. The constructor grabs the first child of android.R.id.content and its layout
 * params, so it must run after the content view is set. addListener then registers a global-layout
 * listener that recomputes the height on each layout pass.
 */
package com.evririo.lockscreen.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.evririo.lockscreen.go.R;

/**
 * Adjusts the content layout to accommodate resizing for keyboard (adjustResize mode).
 *
 */
public class StatusBarLayoutAdjuster {

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private View contentView;
    private Context mContext;
    private FrameLayout.LayoutParams contentLayoutParams;
    private int lastVisibleHeight;

    public StatusBarLayoutAdjuster(Activity activity) {
        FrameLayout content = (FrameLayout)activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        mContext = activity.getApplicationContext();
    }

    public void addListener() {
        // Removing first keeps repeated calls from stacking listeners.
        removeListener();
        boolean isTransparentStatusBar = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(mContext.getString(R.string.setting_hide_status_bar), false);
        // With the setting off, no listener is added and the layout is left untouched.
        if (isTransparentStatusBar) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    adjustContentHeight();
                }
            };
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    public void disable() {
        removeListener();
        // Unlike removeListener, this also drops the reference, so a later removeListener does
        // nothing.
        mGlobalLayoutListener = null;
    }

    public void removeListener() {
        if (mGlobalLayoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    private void adjustContentHeight() {
        int visibleHeight = getVisibleHeight();
        // Skipping unchanged heights also keeps the requestLayout below from re-firing this
        // listener in a loop.
        if (visibleHeight != lastVisibleHeight) {
            int fullHeight = contentView.getRootView().getHeight();
            int heightDiff = fullHeight - visibleHeight;
            // More than a quarter hidden counts as the keyboard being open. Full 1920 with visible
            // 1000 gives a diff of 920, which is over 480, so the height becomes 1000. Visible
            // 1850 gives a diff of 70, so the height becomes -1 (MATCH_PARENT).
            if (heightDiff > fullHeight/4) {
                contentLayoutParams.height = fullHeight - heightDiff;
            } else {
                contentLayoutParams.height = -1;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // Height of the window area not covered by system decorations such as the keyboard.
        return r.bottom - r.top;
    }
}
