/*
 * A RelativeLayout whose touches go to a TouchDelegate. The delegate handles them through a
 * ViewGroup handler wrapping its gesture detector and shows a pressed state. Click listeners are
 * redirected to that detector, and the layout rules stay RelativeLayout's. Subclasses reach the
 * detector through getGestureController, since init and the delegate are private.
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;

public class ChildRelativeLayout extends RelativeLayout implements GestureHost<View> {

    private TouchDelegate<ChildRelativeLayout> touchDelegate;

    public ChildRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ChildRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChildRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs in every constructor, so the delegate exists before any touch or getter call.
     */
    private void init() {
        touchDelegate = new TouchDelegate<ChildRelativeLayout>(this);
    }

    /**
     * Returns the delegate's consumed flag without calling super, so RelativeLayout's own touch
     * logic never runs.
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
     * Clicks are reported by the detector; the listener is wrapped, and a null listener passes
     * null.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        touchDelegate.getGestureDetector().setClickListener(TouchDelegate.wrapClickListener(onClickListener));
    }
}
