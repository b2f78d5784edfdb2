/*
 * Holds a notification's collapsed and expanded RemoteViews as child views, inflated from the
 * bound StatusBarNotificationWrapper. Every touch reaches onTouch, which first offers
 * single-finger events to the swipe listener. A second finger switches the gesture into a resize:
 * moves go through handleMove and applyDrag to setHeight, and lifting or cancelling runs
 * settleHeight. settleHeight animates to the collapsed or expanded height and then swaps which
 * child is visible. On Android N and later, buttons in the expanded view can open an inline
 * RemoteInputView for actions that accept free-form text.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

/**
 * An expandable notification layout, which controls the elastic animation between collapsed and
 * expanded notification views. In addition, this view also relays 'swipe dismiss' events to the
 * swipe-dismiss touch listener.
 */
public class NotificationFrameLayout extends FrameLayout implements View.OnTouchListener {
    private static final String TAG = NotificationFrameLayout.class.getCanonicalName();

    /**
     * Duration in milliseconds for a full travel between the collapsed and expanded heights;
     * shorter travels get a proportional share.
     */
    private final static int ANIMATION_MAX_DURATION = 300;

    private View collapsedView;
    private View expandedView;

    private StatusBarNotificationWrapper notificationWrapper;
    private NotificationSwipeListener swipeDismissListener;

    private int currentHeight;
    /**
     * A value of -1 means not yet measured. bind resets both heights, and onLayout fills each one
     * once its view exists.
     */
    private int collapsedHeight = -1;
    private int expandedHeight = -1;

    /**
     * Container id of the remote inputs, taken from the android resources: android:id/actions_container
     */
    private
    @IdRes int actionsContainerId;

    private PointF downPoint = new PointF();
    /**
     * Pointer position at the previous move, which handleMove uses to compute the vertical delta
     * while dragging.
     */
    private PointF lastPoint = new PointF();

    /**
     * Which content view is settled as shown. It changes only in bind and when the settle
     * animation ends or is cancelled.
     */
    private boolean expanded = false;

    /**
     * True from the first resizing move until settleHeight. The first move only sets things up,
     * with a delta of 0.
     */
    private boolean dragging = false;
    /**
     * Set when a second pointer arrives and cleared only on UP or CANCEL, so the gesture stays a
     * resize even after one finger lifts.
     */
    private boolean multiTouch = false;

    /**
     * Once the swipe listener consumes any event, this stays set for the rest of the gesture and
     * blocks resizing until resetTouchState.
     */
    private boolean swipeDismissed = false;

    private ValueAnimator heightAnimator;
    private SBScrollView scrollView;

    /**
     * When false, touches are neither intercepted from children nor turned into a resize.
     */
    private boolean expandAllowed = true;

    public NotificationFrameLayout(Context context) {
        super(context);
        init();
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The view is its own touch listener. On N and later it looks up the framework's
     * actions_container id; below N the id stays 0 and remote inputs are never wired.
     */
    private void init() {
        setOnTouchListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            actionsContainerId = Resources.getSystem().getIdentifier("actions_container", "id", "android");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes the event stream from the children once a second pointer is down or multi-touch is
        // active, unless expansion is disabled. Single touches reach the children as usual.
        if ((event.getPointerCount() <= 1 && !multiTouch) || !expandAllowed)
            return super.onInterceptTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // After a bind, each child's natural height is recorded once and written into its layout
        // params as a fixed pixel height, which later serves as a clamp bound in applyDrag.
        if (expandedView != null && expandedHeight == -1) {
            expandedHeight = expandedView.getMeasuredHeight();

            ViewGroup.LayoutParams p = expandedView.getLayoutParams();
            if (p.height != expandedHeight)
                p.height = expandedHeight;
        }

        if (collapsedView != null && collapsedHeight == -1) {
            collapsedHeight = collapsedView.getMeasuredHeight();

            ViewGroup.LayoutParams p = collapsedView.getLayoutParams();
            if (p.height != collapsedHeight)
                p.height = collapsedHeight;
        }

        // A negative params height, that is MATCH_PARENT or WRAP_CONTENT, is replaced by the
        // measured pixel height so that resizing starts from an exact value.
        if (getLayoutParams().height < 0 && getMeasuredHeight() > 0) {
            getLayoutParams().height = getMeasuredHeight();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no notification bound, only the default touch handling runs.
        if (notificationWrapper == null)
            return super.onTouchEvent(event);

        // Check whether the event is a swipe dismiss
        if (!multiTouch && swipeDismissListener != null) {
            swipeDismissed |= swipeDismissListener.onTouch(this, event);
        }

        // If the user just started multi touch, cancel the current touch sequence
        if (event.getPointerCount() > 1 && !multiTouch && !swipeDismissed && expandAllowed) {
            multiTouch = true;

            MotionEvent cancelEvent = MotionEvent.obtain(event);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!swipeDismissed) {
                    // A resize only happens when the notification has a big content view to expand
                    // into.
                    if (multiTouch && notificationWrapper.getNotification().bigContentView != null) {
                        handleMove(event);
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                downPoint.x = event.getX(0);
                downPoint.y = event.getY(0);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture on both UP and CANCEL, so an interrupted touch still settles
                // the height.
                resetTouchState();
                break;
        }

        // Reports the event as consumed while resizing or swiping.
        return multiTouch || swipeDismissed;
    }

    /**
     * Clears both gesture flags, turns scrolling back on and settles the height. settleHeight does
     * nothing unless a drag actually began.
     */
    private void resetTouchState() {
        multiTouch = false;
        swipeDismissed = false;
        if (scrollView != null)
            scrollView.setScrollDisabled(false);
        settleHeight();
    }

    /**
     * @param event move event
     */
    private void handleMove(MotionEvent event) {
        // The first move of a drag uses a delta of 0 and cancels any running settle animation,
        // whose cancel callback applies the settled state at once. Later moves use the previous y
        // minus the current y, so moving the finger down grows the view. Example: lastPoint.y 400
        // and event y 430 give dy -30, which adds 30 px to the height.
        int dy = 0;

        if (dragging) {
            dy = (int)(lastPoint.y - event.getY(0));
        } else if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
        }

        if (expanded) {
            moveExpanded(dy);
        } else {
            moveCollapsed(dy);
        }

        setHeight(currentHeight);

        // Stored after the resize so the next move measures its delta from here.
        lastPoint.x = event.getX(0);
        lastPoint.y = event.getY(0);
    }

    /**
     * On the first move from collapsed, the expanded view is inflated if needed and shown in place
     * of the collapsed one before its height is dragged open.
     */
    private void moveCollapsed(int dy) {
        if (!dragging) {
            if (expandedView == null) {
                inflateExpanded(true);
            }
            collapsedView.setVisibility(GONE);
            expandedView.setVisibility(VISIBLE);

            beginDrag();
        }
        applyDrag(dy);
    }

    /**
     * bind inflates only one view, so when starting from expanded the collapsed view may not exist
     * yet. It is created hidden, and onLayout then measures collapsedHeight so the clamp and
     * settle have a lower bound.
     */
    private void moveExpanded(int dy) {
        if (!dragging) {
            if (collapsedView == null) {
                inflateCollapsed(true);
                collapsedView.setVisibility(GONE);
            }
            beginDrag();
        }
        applyDrag(dy);
    }

    /**
     * On N and later, the freshly inflated expanded view gets its reply buttons wired to the
     * notification's actions.
     */
    private void inflateExpanded(boolean setLayoutParams) {
        expandedView = inflateView(notificationWrapper.getNotification().bigContentView, setLayoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attachRemoteInputs(expandedView, notificationWrapper.getNotification().actions);
        }
    }

    /**
     *  Finds the remote inputs in given notification action array.
     *
     *  @param expandedView      inflated remote view
     *  @param notificationActions notification actions to find the inputs in
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void attachRemoteInputs(View expandedView, @Nullable Notification.Action[] notificationActions) {

        // Buttons are rewired only if at least one action has a remote input that allows free-form
        // text. With no actions, nothing happens.
        if (notificationActions == null || notificationActions.length == 0) {
            return;
        }

        boolean hasTextInput = false;
        for (Notification.Action action : notificationActions) {
            if (action.getRemoteInputs() == null) {
                continue;
            }
            for (RemoteInput input : action.getRemoteInputs()) {
                if (input.getAllowFreeFormInput()) {
                    hasTextInput = true;
                    break;
                }
            }
        }
        if (hasTextInput) {
            wireRemoteInputs(notificationActions, expandedView);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void wireRemoteInputs(@NonNull Notification.Action[] notificationActions, @NonNull final View expandedView) {
        // Relies on the framework layout: the first child of actions_container is taken as the
        // button row, and buttons are matched to actions by index. Example: 3 actions need exactly
        // 3 buttons, and button i gets action i; any mismatch in count skips wiring entirely.
        final ViewGroup actionsContainer = (ViewGroup) expandedView.findViewById(actionsContainerId);
        if (actionsContainer == null || actionsContainer.getChildCount() <= 0) {
            return;
        }

        View firstChild = actionsContainer.getChildAt(0);

        if (!(firstChild instanceof ViewGroup)) {
            return;
        }

        ViewGroup buttonHolder = (ViewGroup) firstChild;
        if (notificationActions.length != buttonHolder.getChildCount()) {
            return;
        }


        for (int i = 0; i < buttonHolder.getChildCount(); i++) {
            View child = buttonHolder.getChildAt(i);
            RemoteInput targetInput = null;
            // Remote inputs and pending intent
            final RemoteInput[] remoteInputs = notificationActions[i].getRemoteInputs();
            if (remoteInputs != null) {
                // If an action has several free-form inputs, the last one found becomes the
                // target.
                for (RemoteInput ri : remoteInputs) {
                    if (ri.getAllowFreeFormInput()) {
                        targetInput = ri;
                    }
                }
            }
            final PendingIntent pendingIntent = notificationActions[i].actionIntent;
            if (targetInput != null) {
                final RemoteInput finalTargetInput = targetInput;
                // This replaces the button's existing click handler. Buttons whose action has no
                // free-form input keep their original handler.
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        showRemoteInput(pendingIntent, remoteInputs, finalTargetInput, actionsContainer);
                    }
                });
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void showRemoteInput(final PendingIntent pendingIntent, final RemoteInput[] remoteInputs,
                                 final RemoteInput targetInput, final ViewGroup actionsContainer) {
        // Overlays an input view on the actions container at full width and at the container's
        // current height. It is bound to all of the action's inputs, the chosen target and the
        // action's PendingIntent, and receives 0, half the height and the width as reveal
        // parameters. RemoteInputRemover takes it out again on submit.
        final RemoteInputView riv = RemoteInputView.create(actionsContainer.getContext(),
                    actionsContainer, new RemoteInputRemover());
            riv.bind(remoteInputs, targetInput, pendingIntent);
            riv.setRevealParams(0, actionsContainer.getHeight() / 2, actionsContainer.getWidth());
            actionsContainer.addView(riv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    actionsContainer.getHeight()));
            riv.animateShow();
    }

    private void inflateCollapsed(boolean measureWrapHeight) {
        collapsedView = inflateView(notificationWrapper.getNotification().contentView, measureWrapHeight);
    }

    /**
     * Applies the RemoteViews into this frame, defaulting to match-width and wrap-height params
     * when none are set. With measureWrapHeight, the view is measured at most at this frame's
     * width. Its height is bounded by a positive preset height, or unbounded otherwise, and the
     * params height is fixed to the result. Example: a preset of 200 with content needing 150
     * gives 150. bind passes false, leaving measurement to onLayout.
     */
    private View inflateView(RemoteViews views, boolean measureWrapHeight) {
        View contentView = views.apply(getContext(), this);

        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int modeHeight = params.height;
        if (measureWrapHeight) {
            if (modeHeight > 0) {
                modeHeight = MeasureSpec.makeMeasureSpec(modeHeight, MeasureSpec.AT_MOST);
            } else {
                modeHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            final int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
            contentView.measure(widthSpec, modeHeight);
            params.height = contentView.getMeasuredHeight();
        }

        addView(contentView, params);
        return contentView;
    }

    /**
     * Disables the surrounding scroll view so the vertical gesture resizes the view instead of
     * scrolling; resetTouchState turns scrolling back on.
     */
    private void beginDrag() {
        if (scrollView != null)
            scrollView.setScrollDisabled(true);
        dragging = true;
    }

    /**
     * Moves the view border based on dy value
     *
     * @param dy Shift difference in pixels
     */
    private void applyDrag(int dy) {
        // The result is clamped between the two measured heights. Example: collapsed 120, expanded
        // 360, current height 300 and dy -100 gives 400, which is clamped to 360.
        currentHeight = getHeight() - dy;
        if (currentHeight < collapsedHeight)
            currentHeight = collapsedHeight;
        else
        if (currentHeight > expandedHeight)
            currentHeight = expandedHeight;
    }

    /**
     * Updates the notification height and possibly scrolls it into view, if it is a part of
     * scrolling container.
     */
    private void setHeight(int height) {
        // Negative heights are ignored.
        if (height >= 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = height;
            setLayoutParams(params);

            if (scrollView != null) {
                // If the new bottom edge, counted within the scroll view's visible area, passes
                // the scroll view's height, it smooth-scrolls down by the overflow. Example:
                // bottom 900, scrollY 100 and viewport 700 give a visible bottom of 800, so it
                // scrolls to 200.
                int bottom = getBottom() - scrollView.getScrollY();
                if (bottom > scrollView.getHeight()) {
                    int scroll = scrollView.getScrollY();
                    scroll += bottom - scrollView.getHeight();
                    scrollView.setSmoothScrollingEnabled(true);
                    scrollView.smoothScrollTo(scrollView.getScrollX(), scroll);
                }
            }
        }
    }

    /**
     * Shows settle animation
     */
    private void settleHeight() {
        // From collapsed, any release above the collapsed height opens the view; from expanded,
        // any release below the expanded height closes it. Example with 120 and 360: starting
        // collapsed and releasing at 130 expands; starting expanded and releasing at 350
        // collapses.
        if (dragging) {
            dragging = false;

            int newHeight = expandedHeight;
            boolean willBeExpanded = true;

            if (!expanded || currentHeight >= expandedHeight) {
                if (currentHeight > collapsedHeight) {
                    willBeExpanded = true;
                } else {
                    newHeight = collapsedHeight;
                    willBeExpanded = expanded;
                }
            }
            else if (currentHeight < expandedHeight) {
                newHeight = collapsedHeight;
                willBeExpanded = false;
            }

            final boolean finalExpanded = willBeExpanded;
            int difference = expandedHeight - collapsedHeight;
            // Scales the maximum duration by the distance still to travel over the full range; the
            // sign is dropped below. Example: 300*(300-360)/240 = -75, giving 75 ms. Equal heights
            // give 0, which avoids dividing by zero.
            int duration = difference == 0 ? 0 : (ANIMATION_MAX_DURATION * (currentHeight - newHeight)) / difference;
            heightAnimator = ValueAnimator.ofInt(currentHeight, newHeight).setDuration(Math.abs(duration));
            heightAnimator.setInterpolator(new AccelerateInterpolator());
            // Both end and cancel finish the settle, so an interrupted animation still leaves
            // exactly one view visible and the expanded flag matching it.
            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onSettled();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onSettled();
                }

                private void onSettled() {
                    if (finalExpanded) {
                        collapsedView.setVisibility(GONE);
                        expandedView.setVisibility(VISIBLE);
                        expanded = true;
                    } else {
                        collapsedView.setVisibility(VISIBLE);
                        expandedView.setVisibility(GONE);
                        expanded = false;
                    }

                    // Relayout is needed because the visibility of both children has just changed.
                    requestLayout();

                    // Cleared so that handleMove and bind only cancel an animation that is still
                    // live.
                    heightAnimator = null;
                }
            });
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Each animation frame resizes the view through setHeight, which also keeps it
                    // scrolled into view.
                    setHeight((Integer) animator.getAnimatedValue());
                }
            });
            heightAnimator.start();
        }
    }

    public NotificationSwipeListener getSwipeDismissTouchListener() {
        return swipeDismissListener;
    }

    public void setSwipeDismissTouchListener(NotificationSwipeListener swipeDismissTouchListener) {
        this.swipeDismissListener = swipeDismissTouchListener;
    }

    public StatusBarNotificationWrapper getNotificationWrapper() {
        return notificationWrapper;
    }

    /**
     * Resets for a new notification. It cancels any settle animation (whose callback acts on the
     * old views before they are removed), clears the children and the cached heights so onLayout
     * measures again, and inflates one view. The expanded request is honoured only when a big
     * content view exists; otherwise the collapsed view is used.
     */
    public void bind(StatusBarNotificationWrapper notificationWrapper, boolean expanded) {
        if (heightAnimator != null)
            heightAnimator.cancel();
        removeAllViews();
        expandedView = null;
        collapsedView = null;
        expandedHeight = -1;
        collapsedHeight = -1;
        this.notificationWrapper = notificationWrapper;
        if (expanded && this.notificationWrapper.getNotification().bigContentView != null) {
            inflateExpanded(false);
            this.expanded = true;
        } else {
            inflateCollapsed(false);
            this.expanded = false;
        }
    }

    public SBScrollView getCustomScrollView() {
        return scrollView;
    }

    public void setCustomScrollView(SBScrollView customScrollView) {
        this.scrollView = customScrollView;
    }

    /**
     * Set if expandAllowed. False will prevent expanding notification.
     * True will allow expand notification within user affordance
     * @param expandAllowed set if allowed to expand notification
     */
    public void setExpandAllowed(final boolean expandAllowed) {
        // Read by onInterceptTouchEvent and onTouch; a change takes effect from the next touch
        // event.
        this.expandAllowed = expandAllowed;
    }

    /**
     * On submit, removes the input view from whatever parent holds it, and does nothing if it is
     * already detached. Cancel leaves the view in place.
     */
    private class RemoteInputRemover implements RemoteInputCallback {

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        public void onSubmit(final RemoteInputView view) {
            final ViewGroup parent = (ViewGroup) view.getParent();
            if (parent == null) {
                return;
            }
            parent.removeView(view);
        }

        @Override
        public void onCancel(final RemoteInputView view) {
            // no-op
        }
    }
}
