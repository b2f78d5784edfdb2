/*
 * An ImageView whose touch events all go to a TouchDelegate. The delegate feeds a gesture detector
 * and shows a pressed state while the detector has a click listener. The inherited
 * setOnClickListener is not redirected, so click listeners go on the detector through
 * getGestureController().
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;

/**
 * Image view whose touches are handled by the gesture detector.
 *
 */
public class ChildImageView extends ImageView implements GestureHost<View> {

    private TouchDelegate<ChildImageView> touchDelegate;

    public ChildImageView(Context context) {
        super(context);
        init();
    }

    public ChildImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChildImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this before any touch; calling it again replaces the delegate and
     * its detector.
     */
    public void init() {
        touchDelegate = new TouchDelegate<ChildImageView>(this);
    }

    /**
     * Bypasses ImageView's touch handling entirely and returns whatever the delegate reports as
     * consumed.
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
}
