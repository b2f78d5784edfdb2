package com.evririo.lockscreen.ui.viewWithTouch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handler for {@link ViewGroup} objects.
 * If there is a child view of the {@link ViewGroup} which handles touch events
 * then it acts as a dispatcher for that child.
 * If there is no child to handle the event then either a fallback handler or
 * the ViewGroup itself can handle it.
 */
class ViewGroupTouchHandler implements TouchHandler {
    /**
     * The container in which we find child views.
     */
    private ViewGroup container;

    /**
     * This handler will take care of the touch event, if there
     * is no other child view to handle it.
     * This can be the ViewGroup itself if it's a <code>View</code> and implements
     * <code>TouchHandler</code> also.
     */
    private TouchHandler fallbackTouchHandler = null;

    /**
     * Keeps the child views who got dispatched an <code>onTouch()</code>
     * when processing a <code>MotionEvent.DOWN</code>.
     */
    private List<View> touchedChildren = new ArrayList<>();

    /**
     * Identifies the child which takes care of the touch event.
     * If the container should handle it, then it will hold a reference
     * to <code>fallbackTouchHandler</code>.
     */
    private TouchHandler activeHandler = null;

    /**
     * Creates a ViewGroupTouchHandler which dispatches all touch events to
     * the registered sub views. If there is no subview to handle the event
     * then the ViewGroup or a fallback TouchHandler can service it.
     *
     * @param container container in which we find child views
     * @param fallbackTouchHandler handler to service touch event
     *                             if none of the sub views handled it
     */
    public ViewGroupTouchHandler(ViewGroup container, TouchHandler fallbackTouchHandler) {
        this.container = container;
        this.fallbackTouchHandler = fallbackTouchHandler;
    }

    private boolean dispatchToChildren(MotionEvent ev) {
        float touchX = ev.getX();
        float touchY = ev.getY();
        touchedChildren.clear();
        boolean wasHandled = false;
        for(int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if(child instanceof TouchHandler) {
                float left = child.getLeft();
                float top = child.getTop();
                float right = left + child.getWidth();
                float bottom = top + child.getHeight();

                // The bounds are strict, so a touch exactly on a child's edge does not reach that
                // child.
                if(touchX > left && touchX < right &&
                   touchY > top && touchY < bottom) {
                    // The child gets a copy moved into its own coordinates, so the caller's event
                    // keeps its location. The copy is recycled right after use.
                    MotionEvent newEvent = MotionEvent.obtain(ev);
                    newEvent.setLocation(touchX - left, touchY - top);
                    // Every child under the touch gets the DOWN, not only the first. The result is
                    // true if any of them accepted it.
                    wasHandled |= ((TouchHandler) child).onTouch(newEvent);
                    newEvent.recycle();
                    // These children are the only candidates for the rest of the gesture, and the
                    // ones that cancel() reaches.
                    touchedChildren.add(child);
                }
            }
        }
        return wasHandled;
    }

    /**
     * Offers the event to each child in turn and returns the first one that accepts it, or null if
     * none does.
     */
    private TouchHandler findHandlingChild(List<View> children, MotionEvent ev) {
        float touchX = ev.getX();
        float touchY = ev.getY();
        TouchHandler handler = null;
        for(View child : children) {
            handler = (TouchHandler) child;
            float left = child.getLeft();
            float top = child.getTop();
            MotionEvent newEvent = MotionEvent.obtain(ev);
            newEvent.setLocation(touchX - left, touchY - top);
            if(handler.onTouch(newEvent)) {
                newEvent.recycle();
                // Breaks before the reset below, so the accepting child is the one returned.
                break;
            }
            newEvent.recycle();
            handler = null;
        }
        return handler;
    }

    private void cancelOtherChildren(List<View> children) {
        for(View child : children) {
            // This compares by reference: a child is its own handler. When activeHandler is null,
            // every touched child is cancelled.
            if(child != activeHandler) {
                ((TouchHandler) child).cancel();
            }
        }
    }

    private boolean dispatchToFallback(MotionEvent ev) {
        if(fallbackTouchHandler != null) {
            return fallbackTouchHandler.onTouch(ev);
        } else {
            return false;
        }
    }

    private void cancelFallback() {
        if(fallbackTouchHandler != null) {
            fallbackTouchHandler.cancel();
        }
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        boolean wasHandled = false;
        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // DOWN does not pick an active handler. The choice waits for the first MOVE or UP, so
            // several children may still be tracking the gesture.
            wasHandled = dispatchToChildren(ev);
            if(!wasHandled) {
                // The fallback sees the DOWN only when no child accepted it.
                wasHandled = dispatchToFallback(ev);
            }
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            if(activeHandler != null) {
                if(activeHandler != fallbackTouchHandler) {
                    View child = (View) activeHandler;
                    MotionEvent newEvent = MotionEvent.obtain(ev);
                    newEvent.setLocation(ev.getX() - child.getLeft(), ev.getY() - child.getTop());
                    wasHandled = activeHandler.onTouch(newEvent);
                    newEvent.recycle();
                } else {
                    wasHandled = activeHandler.onTouch(ev);
                }
                if(MotionEvent.ACTION_UP == ev.getAction()) {
                    // The gesture is over, so the next DOWN starts with no active handler.
                    activeHandler = null;
                }
            } else {
                // This is the first MOVE or UP after a DOWN. The first child to accept it owns the
                // rest of the gesture.
                activeHandler = findHandlingChild(touchedChildren, ev);
                if(activeHandler == null) {
                    // The fallback may get a MOVE or UP without having seen the DOWN, when a child
                    // accepted the DOWN but now declines.
                    if(dispatchToFallback(ev)) {
                        activeHandler = fallbackTouchHandler;
                    }
                } else {
                    cancelFallback();
                }
                if(activeHandler != null) {
                    // Once an owner exists, every other touched child is cancelled so it drops its
                    // gesture state.
                    cancelOtherChildren(touchedChildren);
                }
                wasHandled = (activeHandler != null);
                if(MotionEvent.ACTION_UP == ev.getAction()) {
                    activeHandler = null;
                }
            }
            break;
        default:
            // getAction() keeps the pointer index bits, so CANCEL and all multi-pointer actions
            // end up here and end the gesture for everyone.
            cancel();
        }
        return wasHandled;
    }

    @Override
    public void cancel() {
        activeHandler = null;
        cancelOtherChildren(touchedChildren);
        cancelFallback();
    }
}
