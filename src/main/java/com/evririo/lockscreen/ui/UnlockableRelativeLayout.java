package com.evririo.lockscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.LockerActivity;

/**
 * Root of the lock screen scene. It watches the touches that pass through it for the unlock
 * gesture, an upward swipe over more than a third of its height, and unlocks the locker when the
 * finger is lifted past it. Its children get every touch as usual.
 * <p/>
 * A gesture that a starter takes over is dropped with {@link #resetGesture()}, and the gesture is
 * off while a starter's own view is attached ({@link #setUnlockGestureEnabled(boolean)}).
 */
public class UnlockableRelativeLayout extends RelativeLayout {

    private boolean unlockGestureEnabled = true;
    /** True from a down until the gesture ends or is reset. */
    private boolean tracking;
    private float downY;

    public UnlockableRelativeLayout(Context context) {
        super(context);
    }

    public UnlockableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnlockableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = unlockGestureEnabled;
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        // Kept even if no child takes the gesture, so the rest of it comes here too.
        final boolean consume = tracking;
        // Children see the event first: a child that takes the gesture over resets it.
        final boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && tracking) {
            tracking = false;
            if (unlockGestureEnabled && downY - ev.getY() > getHeight() / 3f) {
                final LockerActivity locker = LockerActivity.getCurrentActivity();
                if (locker != null) {
                    locker.unlock();
                }
            }
        }
        return handled || consume;
    }

    /**
     * Drops the gesture in progress, so releasing it does not unlock.
     */
    public void resetGesture() {
        tracking = false;
    }

    public void setUnlockGestureEnabled(boolean enabled) {
        unlockGestureEnabled = enabled;
        if (!enabled) {
            tracking = false;
        }
    }
}
