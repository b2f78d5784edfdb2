/*
 * A FrameLayout whose touches go to a TouchDelegate instead of the framework handling. The
 * delegate runs a gesture detector, through a ViewGroup handler because this is a group, and shows
 * a pressed state. setOnClickListener is redirected, so clicks are reported by the detector rather
 * than by View.
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;

public class ChildFrameLayout extends FrameLayout implements GestureHost<View> {

    private TouchDelegate<ChildFrameLayout> touchDelegate;

    public ChildFrameLayout(Context context) {
        super(context);
        init();
    }

    public ChildFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChildFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Must run in every constructor before touches arrive; the delegate also creates the gesture
     * detector that the getters return.
     */
    public void init() {
        touchDelegate = new TouchDelegate<ChildFrameLayout>(this);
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
    public void cancel() {
        touchDelegate.cancel();
    }

    @Override
    public IGestureDetector<View> getGestureController() {
        return touchDelegate.getGestureDetector();
    }

    /**
     * The listener is wrapped and stored on the detector, and a null listener passes null;
     * TouchDelegate shows a pressed state only while the detector reports a click listener.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        touchDelegate.getGestureDetector().setClickListener(TouchDelegate.wrapClickListener(onClickListener));
    }

}
