/*
 * Turns raw touch events into click, long-press, scroll and fling callbacks for one controlled
 * object. ACTION_DOWN resets state, records the down point and arms a delayed long-press message.
 * ACTION_MOVE decides once whether the motion matches the configured scroll direction, then
 * streams deltas. ACTION_UP ends with a fling if scrolling, otherwise a click. clear() is shared
 * by every path and by the long-press handler; it drops the pending message and recycles the
 * VelocityTracker, and any other action goes through cancel().
 */
package com.evririo.lockscreen.ui.touchHandling;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * A gesture detector implementation
 *
 * @param <ControlledType> The type parameter for the {@link ClickListener}
 * interface. For more information check the {@link ClickListener#onClick(Object)}
 * method
 */
public class TouchGestureDetector<ControlledType> implements IGestureDetector<ControlledType> {

    // Touch movements of more than this distance (in pixels) are considered
    // to be scrolls.
    private static final float TOUCH_SCROLL_THRESHOLD = 5;

    /**
     * Message code for the delayed long press; ACTION_UP, the first matching scroll and clear()
     * remove it, so a released or scrolling touch never fires it.
     */
    private static final int WHAT_LONG_PRESS = 0xb00f;

    /**
     * pressed holds from ACTION_DOWN until clear(); scrolling holds from the first move that
     * matches scrollType until clear().
     */
    private boolean scrolling = false;
    private boolean pressed = false;
    private int lastDownX;
    private int lastDownY;
    private long downTime;

    // time unit (in milliseconds) used when computing the fling velocity
    protected int maxVelocity = 750;

    /**
     * Set after a long press fires. The handler's clear() has already dropped pressed, so later
     * MOVE and UP events break early and onTouch keeps returning true until the next ACTION_DOWN.
     */
    private boolean longPressTriggered = false;

    // delivers the delayed long press message
    private Handler handler;

    protected VelocityTracker velocityTracker;


    protected ClickListener<ControlledType> clickListener;
    protected LongPressListener<ControlledType> longPressListener;
    protected ScrollListener scrollListener;
    protected CancelListener<ControlledType> cancelListener;
    protected TouchStateListener touchListener;
    // Where the user initially touched the component.
    private int mDownX;
    private int mDownY;

    // the scroll type of the view. the default scrolling type
    // for this element is set to none
    private ScrollType scrollType = ScrollType.NONE;

    private ControlledType controlled;

    public TouchGestureDetector(final Context context, ControlledType controlled) {
        this.controlled = controlled;

        // Bound to the main looper, so onLongPress runs on the main thread 1500 ms after
        // ACTION_DOWN unless removed first. clear() runs before the listener, so the touch is
        // already ended and the tracker recycled when it is called.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_LONG_PRESS:
                        if (longPressListener != null) {
                            clear();
                            longPressListener.onLongPress(TouchGestureDetector.this.controlled);
                            longPressTriggered = true;
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void setClickListener(ClickListener<ControlledType> clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void setTouchListener(TouchStateListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void setScrollType(ScrollType scrollType) {
        this.scrollType = scrollType;
    }

    @Override
    public ClickListener<ControlledType> getClickListener() {
        return clickListener;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean evenHandled = false;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                clear();
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }

                if (scrollListener != null) {
                    scrollListener.onTouchDown();
                }

                if (longPressListener != null) {
                    handler.sendMessageDelayed(handler.obtainMessage(WHAT_LONG_PRESS), 1500);
                }

                if (touchListener != null) {
                    touchListener.onTouchDown();
                }

                mDownX = x;
                mDownY = y;
                downTime = SystemClock.uptimeMillis();
                lastDownY = y;
                lastDownX = x;
                longPressTriggered = false;
                pressed = true;
                break;

            case MotionEvent.ACTION_UP:
                if (!pressed) {
                    break;
                }

                if (touchListener != null) {
                    touchListener.onTouchUp();
                }

                evenHandled = false;
                handler.removeMessages(WHAT_LONG_PRESS);

                // ACTION_MOVE only sets scrolling when scrollListener is non-null, so the fling
                // call has a listener.
                if (scrolling) {
                    // apply velocity
                    velocityTracker.computeCurrentVelocity(maxVelocity);
                    if (velocityTracker != null) {
                        // Reports the last move position. With units of 750 the tracker gives
                        // pixels per 750 ms, so 2 px/ms reads as 1500. The Y value is multiplied
                        // by 5 after the int cast.
                        scrollListener.onFling(
                                lastDownX,
                                lastDownY,
                                (int) velocityTracker.getXVelocity(),
                                (int) velocityTracker.getYVelocity() * 5);
                        evenHandled = true;
                    }
                } else if (clickListener != null) {
                    clickListener.onClick(controlled);
                    evenHandled = true;
                }

                // The tracker is recycled here, so the UP event is not added to it below.
                clear();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!pressed) {
                    break;
                }

                // Without a direction or a listener, moves are ignored and the touch can still end
                // as a click.
                if (scrollType == ScrollType.NONE || scrollListener == null) {
                    break;
                }

                if (scrolling) {
                    int delta;
                    if (scrollType == ScrollType.HORIZONTAL) {
                        // Previous minus current: a finger moving right by 10 px gives
                        // onScroll(-10) in HORIZONTAL mode.
                        delta = lastDownX - x;
                    } else {
                        delta = lastDownY - y;
                    }
                    int deltaY = Math.abs(y - lastDownY);
                    int deltaX = Math.abs(x - lastDownX);
                    lastDownX = x;
                    lastDownY = y;
                    if (deltaY > 0 && deltaY > (deltaX * 2)) {
                        scrolling = true;
                    }

                    if (delta != 0) {
                        scrollListener.onScroll(delta);
                    }
                } else if (matchesScrollType(x, y)) {
                    handler.removeMessages(WHAT_LONG_PRESS);
                    scrolling = true;
                    lastDownX = x;
                    lastDownY = y;
                }
                break;

            default:
                // Covers ACTION_CANCEL and every other action value; cancel() acts only while
                // pressed.
                cancel();
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }

        // After UP, clear() has reset scrolling and longPressTriggered, so the result is whether a
        // fling or click was delivered. During moves it becomes true once scrolling starts.
        boolean retVal = evenHandled || scrolling || longPressTriggered;
        return retVal;
    }


    public void clear() {
        pressed = false;
        scrolling = false;
        longPressTriggered = false;
        handler.removeMessages(WHAT_LONG_PRESS);

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean isBeyondTouchSlop(int x, int y) {
        return Math.abs(x - mDownX) > TOUCH_SCROLL_THRESHOLD
                || Math.abs(y - mDownY) > TOUCH_SCROLL_THRESHOLD;
    }

    /**
     * One axis must exceed twice the other and the touch must leave the 5 px slop around the down
     * point. Down at (100,100) then (112,103) gives 12 > 6 and 12 > 5, so HORIZONTAL. A move to
     * (104,101) stays NONE because 4 is within the slop.
     */
    private boolean matchesScrollType(int x, int y) {
        int deltaX = Math.abs(x - lastDownX);
        int deltaY = Math.abs(y - lastDownY);
        ScrollType curScrollType = ScrollType.NONE;

        if (deltaX > (2.0f * deltaY) && isBeyondTouchSlop(x, y)) {
            curScrollType = ScrollType.HORIZONTAL;
        } else if (deltaY > (2.0f * deltaX) && isBeyondTouchSlop(x, y)) {
            curScrollType = ScrollType.VERTICAL;
        }

        return curScrollType == scrollType;
    }

    @Override
    public void cancel() {
        // Touches that already ended or were taken over by a long press are skipped, so onCancel
        // fires at most once per gesture.
        if (pressed) {
            clear();
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }
    }
}
