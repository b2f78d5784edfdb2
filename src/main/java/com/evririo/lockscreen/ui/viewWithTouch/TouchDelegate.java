/*
 * Wraps one view's touch handling. Events go to a TouchGestureDetector, directly or, for
 * ViewGroups, through a ViewGroupTouchHandler around it, and the detector calls back onTouchDown
 * and onTouchUp. Those callbacks post pressed and unpressed messages to a main-looper Handler, 150
 * ms later, but only while the detector has a click listener. The released flag is set on up and
 * cleared on down, on cancel and when the unpress message runs. That flag decides whether a
 * consumed event drops the pending press at once.
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.TouchGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.TouchStateListener;

/**
 * Shared touch handling for views that route their touches through a gesture detector
 * and show a pressed state while a click listener is set.
 */
public class TouchDelegate<ParentType extends View & GestureHost<View>> implements TouchStateListener {

    private IGestureDetector<View> gestureDetector;

    /**
     * True between touch up and the delayed unpress, during which consumed events leave the
     * pressed state alone.
     */
    private boolean released = false;
    /**
     * Bound to the main looper, so setPressed and the redraw run on the main thread whichever
     * thread posts.
     */
    private Handler mHandler;
    private ParentType view;
    private ViewGroupTouchHandler groupTouchDelegate;


    /**
     * Adapts a platform OnClickListener to the detector's ClickListener; null stays null, so no
     * empty wrapper is installed.
     */
    static final ClickListener<View> wrapClickListener(final View.OnClickListener onClickListener) {
        return onClickListener == null ? null : new ClickListener<View>() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
            }
        };
    }


    public IGestureDetector<View> getGestureDetector() {
        return gestureDetector;
    }

    public TouchDelegate(final ParentType view) {

        this.view = view;

        Context context = view.getContext();

        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Message 1 presses the view, and the redraw is requested from the SurfaceView
                // singleton.
                case 1:
                    TouchDelegate.this.view.setPressed(true);
                    SurfaceView.getInstance().invalidateView();
                    break;
                // Message 2 unpresses the view and ends the released window.
                case 2:
                    TouchDelegate.this.view.setPressed(false);
                    released = false;
                    SurfaceView.getInstance().invalidateView();
                    break;
                }
            }
        };

        gestureDetector = new TouchGestureDetector<View>(context, view);

        // ViewGroups go through a handler that shares this same detector; other views feed the
        // detector directly.
        if (view instanceof ViewGroup) {
            groupTouchDelegate = new ViewGroupTouchHandler((ViewGroup) view, gestureDetector);
        }
        // Registered last, after the detector and any group handler exist, so down and up
        // callbacks reach this delegate.
        gestureDetector.setTouchListener(this);

    }

    public boolean onTouch(MotionEvent event) {
        boolean consumed;
        if (groupTouchDelegate == null) {
            consumed = gestureDetector.onTouch(event);
        } else {
            consumed = groupTouchDelegate.onTouch(event);
        }

        // While the touch is not released, a consumed event cancels a pending press and unpresses
        // the view at once.
        if (consumed && !released) {
            releasePress();
        }

        return consumed;
    }

    public void cancel() {
        if (groupTouchDelegate == null) {
            gestureDetector.cancel();
        } else {
            groupTouchDelegate.cancel();
        }

        // Clearing released first, together with releasePress, leaves the view unpressed with no
        // press still pending.
        released = false;
        releasePress();
    }

    @Override
    public void onTouchDown() {
        if (view.getGestureController().getClickListener() != null) {
            // Example: a down at 0 ms and an up at 80 ms press the view at 150 ms and unpress it
            // at 230 ms.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 150);
        }
        released = false;
    }

    @Override
    public void onTouchUp() {

        // Same 150 ms delay as the press, so the pressed state spans the touch shifted later.
        if (view.getGestureController().getClickListener() != null) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(2), 150);
        }

        // Set after posting, so events consumed from now until the unpress message no longer
        // cancel the press.
        released = true;
    }

    /**
     * Does nothing without a click listener; otherwise it drops a pending press and unpresses
     * right away.
     */
    private void releasePress() {
        if (view.getGestureController().getClickListener() != null) {
            mHandler.removeMessages(1);
            mHandler.sendMessage(mHandler.obtainMessage(2));
        }
    }
}
