package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user dismiss a notification view by swiping it sideways: a swipe over half its width, or a fling,
 * slides it out and hands it to the callback to remove; a shorter swipe slides it back. Only views whose item the
 * callback lets go ({@link SwipeCallback#shouldAnimateChild}) can be swiped.
 */
public class NotificationSwipeListener implements View.OnTouchListener {

    /**
     * The owner of the swiped views.
     */
    public interface SwipeCallback {
        /** Whether the item may be swiped (and animated out when all are cleared). */
        boolean shouldAnimateChild(Object item);

        /** Removes the view of the item, which the user swiped away. */
        void removeNotificationView(View view, Object item);
    }

    private final View view;
    private final Object item;
    private final SwipeCallback callback;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private int viewWidth = 1;
    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;

    public NotificationSwipeListener(View view, Object item, SwipeCallback callback) {
        final ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        this.view = view;
        this.item = item;
        this.callback = callback;
        slop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * @return true while the touch is a swipe, which the view must then not handle itself
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (viewWidth < 2) {
            viewWidth = view.getWidth();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                if (callback.shouldAnimateChild(item)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                final float deltaX = event.getRawX() - downX;
                final float deltaY = event.getRawY() - downY;
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    view.setTranslationX(deltaX - swipingSlop);
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                final boolean wasSwiping = swiping;
                final float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                final float velocityX = velocityTracker.getXVelocity();
                final float absVelocityX = Math.abs(velocityX);
                final float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (swiping && Math.abs(deltaX) > viewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // a fling counts only in the direction of the swipe
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    view.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    view.animate().setListener(null);
                                    callback.removeNotificationView(view, item);
                                    view.setTranslationX(0);
                                    view.setAlpha(1);
                                }
                            });
                } else if (swiping) {
                    slideBack();
                }
                reset();
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    break;
                }
                slideBack();
                reset();
                break;

            default:
                break;
        }
        return false;
    }

    private void slideBack() {
        view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
        downX = 0;
        downY = 0;
    }
}
