/*
 * A LinearLayout whose touches go to a TouchDelegate. Because this is a ViewGroup, the delegate
 * routes them through a group handler around its gesture detector. setOnClickListener is
 * redirected so that clicks come from that detector. Layout itself is LinearLayout's, unchanged.
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;

public class ChildLinearLayout extends LinearLayout implements GestureHost<View> {

    private TouchDelegate<ChildLinearLayout> touchDelegate;

    public ChildLinearLayout(Context context) {
        super(context);
        init();
    }

    public ChildLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChildLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this; the delegate it creates owns the detector returned by
     * getGestureController.
     */
    public void init() {
        touchDelegate = new TouchDelegate<ChildLinearLayout>(this);
    }

    /**
     * Skips LinearLayout's default handling and returns the delegate's consumed flag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return onTouch(ev);
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        return touchDelegate.onTouch(ev);
    }

    @Override
    public void cancel() {
        touchDelegate.cancel();
    }

    @Override
    public IGestureDetector<View> getGestureController() {
        return touchDelegate.getGestureDetector();
    }

    /**
     * Stores a wrapped listener on the detector instead of View, and a null listener passes null;
     * the delegate shows a pressed state only while one is set.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        touchDelegate.getGestureDetector().setClickListener(TouchDelegate.wrapClickListener(onClickListener));
    }

}
