package com.evririo.lockscreen.ui.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu behind the activity's content. Opening it slides the content aside and reveals the
 * menu, which takes the width less the behind offset; a tap on the uncovered part of the content
 * closes it. The menu is opened and closed from code; it does not slide by touch.
 * <p/>
 * {@link #attachToActivity(Activity, int)} moves the activity's content into this view; views
 * added with {@link #addView(View)} lie over both.
 */
public class SlidingMenu extends FrameLayout {

    /** Mode: the menu is on the left. */
    public static final int LEFT = 0;
    /** Mode: the menu is on the right. */
    public static final int RIGHT = 1;
    /** attachToActivity: slide the activity's content view. */
    public static final int SLIDING_CONTENT = 1;

    private static final long ANIMATION_DURATION = 250;

    /**
     * Told when the menu starts to open ({@link #onOpen()}) and when it is fully shown
     * ({@link #onMenuShown()}).
     */
    public interface OnMenuOpenListener {
        void onOpen();

        void onMenuShown();
    }

    /**
     * Told when the menu has closed.
     */
    public interface OnMenuCloseListener {
        void onMenuClosed();
    }

    /**
     * Told when the menu has closed.
     */
    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Told of the steps of showing and hiding the menu.
     */
    public interface MenuListener {
        void onShowStarted();

        void onShowFinished();

        void onHideStarted();

        void onHideFinished();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private View menu;
    private int mode = LEFT;
    private int behindOffset;
    private int closeMenuOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private float fadeDegree;
    private float behindScrollScale;

    /** 0 closed, 1 open. */
    private float openness;
    private boolean menuOpen;
    private ValueAnimator animator;

    private OnMenuOpenListener openListener;
    private OnMenuOpenListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // While the menu is open the content only closes it.
                return menuOpen || super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (menuOpen) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        closeMenu();
                    }
                    return true;
                }
                return super.onTouchEvent(event);
            }
        };
        behind.setVisibility(View.INVISIBLE);
        super.addView(behind, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        super.addView(above, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    /**
     * Where a drag may open the menu. The menu opens from code only, so this has no effect.
     */
    public void setTouchModeAbove(int mode) {
    }

    /**
     * Where a drag may close the menu. The menu closes from code or by a tap, so this has no
     * effect.
     */
    public void setTouchModeBehind(int mode) {
    }

    /**
     * Margin in which a drag may open the menu. The menu opens from code only, so this has no
     * effect.
     */
    public void setTouchmodeMarginThresholdResId(int resId) {
    }

    /**
     * The content that stays uncovered when open is at least this wide.
     */
    public void setCloseMenuOffsetResId(int resId) {
        closeMenuOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    /**
     * Sliding the menu by touch. The menu opens from code only, so this has no effect.
     */
    public void setSlidingEnabled(boolean enabled) {
    }

    /**
     * Width of the content that stays visible while the menu is open.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * How much the menu is darkened while it is covered, 0 to 1.
     */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * How far the menu moves with the content, 0 (fixed) to 1.
     */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    /**
     * Moves the activity's content view into this view and puts this view in its place.
     *
     * @param slideStyle {@link #SLIDING_CONTENT}
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        final ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            final View content = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            above.addView(content);
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        contentParent.addView(this);
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
        behind.addView(menu);
    }

    public View getMenu() {
        return menu;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Opens the menu.
     */
    public void showMenu(boolean animate) {
        moveTo(true, animate);
    }

    /**
     * Closes the menu with animation.
     */
    public void closeMenu() {
        moveTo(false, true);
    }

    /**
     * Opens or closes the menu at once.
     */
    public void setMenuVisible(boolean visible) {
        moveTo(visible, false);
    }

    public void setOnOpenListener(OnMenuOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnMenuOpenListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    private void moveTo(final boolean open, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (open == menuOpen && openness == (open ? 1f : 0f)) {
            return;
        }
        menuOpen = open;
        if (open) {
            behind.setVisibility(View.VISIBLE);
            if (openListener != null) {
                openListener.onOpen();
            }
        }
        if (animate) {
            animator = ValueAnimator.ofFloat(openness, open ? 1f : 0f);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOpenness((Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        onMoveFinished(open);
                    }
                }
            });
            animator.start();
        } else {
            setOpenness(open ? 1f : 0f);
            onMoveFinished(open);
        }
    }

    private void onMoveFinished(boolean open) {
        animator = null;
        if (open) {
            if (openedListener != null) {
                openedListener.onMenuShown();
            }
        } else {
            behind.setVisibility(View.INVISIBLE);
            if (closedListener != null) {
                closedListener.onClosed();
            }
        }
    }

    private void setOpenness(float value) {
        openness = value;
        final int distance = getMenuWidth(getWidth());
        final int sign = mode == RIGHT ? -1 : 1;
        above.setTranslationX(sign * distance * openness);
        behind.setTranslationX(-sign * distance * (1f - openness) * behindScrollScale);
        invalidate();
    }

    private int getMenuWidth(int width) {
        return Math.max(0, width - Math.max(behindOffset, closeMenuOffset));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The menu takes the width that the open content leaves.
        behind.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(getMeasuredWidth()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int menuWidth = getMenuWidth(getWidth());
        final int menuLeft = mode == RIGHT ? getWidth() - menuWidth : 0;
        behind.layout(menuLeft, 0, menuLeft + menuWidth, bottom - top);
        setOpenness(openness);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (openness <= 0) {
            return;
        }
        final int edge = (int) above.getX() + (mode == RIGHT ? above.getWidth() : 0);
        if (fadeDegree > 0 && openness < 1) {
            // darkens the part of the menu that is still covered
            final int alpha = (int) (255 * fadeDegree * (1f - openness));
            canvas.save();
            if (mode == RIGHT) {
                canvas.clipRect(edge, 0, getWidth(), getHeight());
            } else {
                canvas.clipRect(0, 0, edge, getHeight());
            }
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
        if (shadowDrawable != null && shadowWidth > 0) {
            if (mode == RIGHT) {
                shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
            } else {
                shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
            }
            shadowDrawable.draw(canvas);
        }
    }
}
