/*
 * A TextView whose touch events skip TextView's handling and go to a TouchDelegate. The delegate
 * drives a gesture detector and a pressed state. Click listeners belong on the detector through
 * getGestureController(), since setOnClickListener is not redirected here.
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;

public class ChildTextView extends TextView implements GestureHost<View> {

    private TouchDelegate<ChildTextView> touchDelegate;

    public ChildTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called only from the constructor; calling it again replaces the delegate and detector.
     */
    public void init() {
        touchDelegate = new TouchDelegate<ChildTextView>(this);
    }

    /**
     * Returns the delegate's result directly, so TextView's selection and click handling never see
     * the event.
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
