/*
 * Drives the search screen's entry and exit animations and a drag-left-to-dismiss gesture,
 * reporting the end of each through AnimatorCallback. Entry runs as view Animations on the search
 * bar and suggestions. Dismissal either plays a slide-out resource animation on the content view,
 * or follows the finger and then snaps the content view back or off to the left. mDirection is
 * shared by all these paths: entry sets 1, slide-out and leftward drags set -1, and the listeners
 * read it to choose onExpand or onCollapse.
 */
package com.evririo.lockscreen.plugins.search;

import android.animation.Animator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.evririo.lockscreen.go.R;

public final class SearchAnimator {
    private GestureDetector mGestureDetector;

    /**
     * X of the content view captured at each touch down; drags and snaps are measured from it.
     */
    private float initialX = 0.0f;
    private AnimatorCallback callback;
    private int mDirection = 0;

    /**
     * Non-null once slideOut has begun, which makes every later slideOut call do nothing.
     */
    private Animation slideOutAnimation;
    private View contentView;
    private View touchTarget;
    private Context mContext;

    public interface AnimatorCallback {
        void onExpand();
        void onCollapse();
    }

    /**
     * The touch listener goes on touchTarget, but drags move contentView, so dragging the target
     * moves the whole content. The application context is kept only for loading the slide-out
     * resource.
     */
    public SearchAnimator(Context context, View contentView, View touchTarget, AnimatorCallback callback) {
        mContext = context.getApplicationContext();
        mGestureDetector = new GestureDetector(context, this.gestureListener);

        this.contentView = contentView;

        this.touchTarget = touchTarget;
        this.touchTarget.setOnTouchListener(touchListener);

        this.callback = callback;
    }

    public final void startEntryAnimation(View search, View suggestions, int offsetX, int offsetY,
            boolean scaleToCenter) {
        mDirection = 1; // expand

        if (scaleToCenter) {
            scaleIn(search, suggestions);
        } else {
            slideInWithOffset(search, suggestions, offsetX, offsetY);
        }
    }

    /**
     * Example with offsetX 100 and offsetY 50: the search bar starts 100 px right and 50 px down,
     * slides left to x 0 by 200 ms, then rises 50 px by 400 ms, ending at its layout position and
     * held there by fill-after. The suggestions then unroll downward from height 0 between 400 and
     * 600 ms, and the end of that animation fires onExpand.
     */
    private void slideInWithOffset(View search, View suggestions, int offsetX, int offsetY) {
        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation translateEntry = new TranslateAnimation(offsetX, 0, offsetY, offsetY);
        translateEntry.setRepeatCount(0);
        translateEntry.setStartTime(0);
        translateEntry.setDuration(200);
        translateEntry.setFillAfter(true);

        // then move up by the vertical offset
        TranslateAnimation translateSlide = new TranslateAnimation(0, 0, 0, -offsetY);
        translateSlide.setRepeatCount(0);
        translateSlide.setStartOffset(200);
        translateSlide.setDuration(200);
        translateSlide.setFillAfter(true);

        animSet.addAnimation(translateEntry);
        animSet.addAnimation(translateSlide);

        // Fall down when finish.
        ScaleAnimation scaleDownAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        scaleDownAnimation.setDuration(200);
        scaleDownAnimation.setStartOffset(400);
        scaleDownAnimation.setAnimationListener(this.animationListener);

        if (search != null) {
            search.startAnimation(animSet);
        }

        if (suggestions != null) {
            suggestions.startAnimation(scaleDownAnimation);
        }
    }

    public void slideOut() {
        if (slideOutAnimation == null) {
            mDirection = -1; // collapse
            slideOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_left);
            slideOutAnimation.setAnimationListener(animationListener);
            contentView.startAnimation(slideOutAnimation);
        }
    }

    /**
     * The search bar widens from zero about its centre over the first 200 ms. Between 300 and 400
     * ms it moves up from 15% of the parent's height below its place. The suggestions unroll from
     * 500 to 700 ms, and their end fires onExpand.
     */
    private void scaleIn(View search, View suggestions) {
        AnimationSet animSet = new AnimationSet(true);
        ScaleAnimation scaleInAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleInAnimation.setInterpolator(new AccelerateInterpolator());
        scaleInAnimation.setDuration(200);

        TranslateAnimation translateEntry = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0.15f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        translateEntry.setRepeatCount(0);
        translateEntry.setStartOffset(300);
        translateEntry.setDuration(100);
        translateEntry.setFillAfter(true);

        animSet.addAnimation(translateEntry);
        animSet.addAnimation(scaleInAnimation);

        // Fall down when finish.
        ScaleAnimation scaleDownAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        scaleDownAnimation.setDuration(200);
        scaleDownAnimation.setStartOffset(500);
        scaleDownAnimation.setAnimationListener(this.animationListener);

        if (search != null) {
            search.startAnimation(animSet);
        }

        if (suggestions != null) {
            suggestions.startAnimation(scaleDownAnimation);
        }
    }

    /**
     * Runs on finger release and does nothing unless a drag moved the content away from initialX.
     * After a leftward last move it animates to initialX minus the width, fully off to the left,
     * and calls onCollapse when done; otherwise it returns to initialX. Clearing the listener in
     * the expand case stops a listener left by an earlier collapse on the view's shared
     * ViewPropertyAnimator from firing.
     */
    private void snapToPosition() {
        float targetX = this.initialX;
        if (mDirection != 0 && this.contentView.getX() != this.initialX) {
            if (mDirection == -1) {
                targetX -= this.contentView.getWidth();
            }
            ViewPropertyAnimator animator = this.contentView.animate().x(targetX).setDuration(300);
            if (mDirection == -1) {
                animator.setListener(this.mAnimatorListener);
            } else {
                animator.setListener(null);
            }
            animator.start();
            mDirection = 0;
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean eventConsumed = mGestureDetector.onTouchEvent(event);
            if ((event.getAction() == MotionEvent.ACTION_UP) ||
                    (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                eventConsumed |= true;
                snapToPosition();
            }
            return eventConsumed;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            initialX = contentView.getX();
            // Returning true from onDown lets the detector go on to report scrolls and taps for
            // this gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean eventConsumed = false;

            float currentX = e2.getRawX();

            // only go left, not right
            if (currentX <= e1.getRawX()) {
                eventConsumed = true;
                float currentValue = contentView.getX();
                // The position follows the total leftward distance since touch down. With initialX
                // 0, a touch down at raw x 300 and the finger now at 220, the content sits at -80.
                float nextValue = initialX - (e1.getRawX() - currentX);
                contentView.setX(nextValue);
                // A move back toward the start, while still left of it, sets 1, so a release at
                // that point snaps back instead of dismissing.
                if (nextValue < currentValue) {
                    mDirection = -1;
                } else {
                    mDirection = 1;
                }
            }

            return eventConsumed;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The touch listener consumes the release, so the target's own click handling never
            // runs; a confirmed tap is forwarded here as a click instead.
            touchTarget.performClick();
            return true;
        }
    };

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (callback != null) {
                callback.onCollapse();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        // Shared by the entry scale-downs and slideOut; the direction set by whichever started
        // last picks the callback.
        @Override
        public void onAnimationEnd(Animation animation) {
            if (callback != null) {
                if (mDirection == 1) {
                    callback.onExpand();
                } else if (mDirection == -1) {
                    callback.onCollapse();
                }
                mDirection = 0;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

}
