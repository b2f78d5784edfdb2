package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.Application;

/**
 * A view showing a loading animation: the animated dots when the new loading animation is
 * enabled in the settings, otherwise the spinner.
 */
public class LoadingView extends View {

    /**
     * A loading animation drawn by a {@link LoadingView}, which forwards its layout, visibility
     * and detach events.
     */
    public abstract static class LoadingAnimation {

        protected final View view;

        public LoadingAnimation(View view) {
            this.view = view;
        }

        public abstract void onDraw(Canvas canvas);

        public abstract void start();

        public abstract void stop();

        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        }

        protected void onVisibilityChanged(View changedView, int visibility) {
        }

        protected void onDetachedFromWindow() {
        }
    }

    private LoadingAnimation animation;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the animation from the current settings.
     *
     * @return this view
     */
    public LoadingView build() {
        if (animation != null) {
            animation.stop();
        }
        final boolean dots = Application.getInstance().getSettings().settingsCache.newLoadingAnimation.get();
        animation = dots ? new AnimatedDotsLoader(this) : new SpinnerLoader(this);
        if (getWidth() > 0 || getHeight() > 0) {
            animation.onLayout(true, getLeft(), getTop(), getRight(), getBottom());
        }
        return this;
    }

    private LoadingAnimation requireAnimation() {
        if (animation == null) {
            build();
        }
        return animation;
    }

    /**
     * Covers the parent, shows the view and starts the animation.
     */
    public void startLoading() {
        if (getLayoutParams() == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(VISIBLE);
        bringToFront();
        startAnimation();
    }

    public void startAnimation() {
        requireAnimation().start();
        invalidate();
    }

    public void stopAnimation() {
        if (animation != null) {
            animation.stop();
        }
    }

    /**
     * Starts the animation again after the view was hidden.
     */
    public void resumeAnimation() {
        requireAnimation().onVisibilityChanged(this, getVisibility());
        startAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        requireAnimation().onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        requireAnimation().onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // called from the super constructor, before there is anything to animate
        if (animation != null) {
            animation.onVisibilityChanged(changedView, visibility);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animation != null) {
            animation.onDetachedFromWindow();
        }
    }
}
