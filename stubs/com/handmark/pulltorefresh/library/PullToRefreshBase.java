/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh, a fork not served by any registry): a
 * frame that holds one refreshable view and, unless its mode is DISABLED, lets the user pull that view down from
 * its top to ask the listener for a refresh. No header or indicator is drawn.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /** Distance (dp) the content must be pulled down to start a refresh. */
    private static final int REFRESH_DISTANCE_DP = 64;
    /** The content follows the finger at this fraction of the drag. */
    private static final float FRICTION = 2f;

    public enum Mode {
        /** No pulling. */
        DISABLED,
        /** Pull down from the top of the content (the default). */
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T refreshableView;
    private final int touchSlop;
    private final float refreshDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float touchStartY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID); // the id from the attributes belongs to this frame
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the view that is shown and pulled; called once, from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** Ends the refresh that a pull started; the next pull can start a new one. */
    public void onRefreshComplete() {
        refreshing = false;
        refreshableView.animate().translationY(0);
    }

    /** Whether the content shows its top, so that a pull down starts a refresh instead of a scroll. */
    protected boolean isReadyForPull() {
        return !refreshableView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && event.getY() - touchStartY > touchSlop && isReadyForPull()) {
                    pulling = true;
                }
                break;
            default:
                pulling = false;
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                refreshableView.setTranslationY(Math.max(0f, (event.getY() - touchStartY) / FRICTION));
                break;
            case MotionEvent.ACTION_UP:
                pulling = false;
                boolean pulledFarEnough = refreshableView.getTranslationY() >= refreshDistance;
                refreshableView.animate().translationY(0);
                if (pulledFarEnough && onRefreshListener != null) {
                    refreshing = true;
                    onRefreshListener.onRefresh(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                refreshableView.animate().translationY(0);
                break;
            default:
                break;
        }
        return true;
    }
}
