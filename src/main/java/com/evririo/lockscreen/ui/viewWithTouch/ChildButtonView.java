/*
 * A Button whose touch events skip the normal Button handling and go to a TouchDelegate. The
 * delegate feeds a gesture detector and drives the pressed state. Clicks reach the detector's
 * click listener, which is set through getGestureController().
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;

public class ChildButtonView extends Button implements GestureHost<View> {

    private TouchDelegate<ChildButtonView> touchDelegate;

    public ChildButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this; calling it again replaces the delegate together with its
     * detector.
     */
    public void init() {
        touchDelegate = new TouchDelegate<ChildButtonView>(this);
    }

    /**
     * Returns the delegate's consumed flag without calling super, so Button's own press and click
     * logic never sees the event.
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
