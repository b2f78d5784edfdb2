/*
 * Base for time-driven drawing of a notification's view onto a canvas. start records the start
 * time and tells the listener. Each later onDraw call hands the frame to the subclass's draw while
 * the animation runs, and calls stop once the duration has passed. Subclasses read getProgress to
 * turn elapsed time into an eased fraction, and getAdjustedY for the vertical position.
 * setNotification must come before attachToSlider, draw or getAdjustedY, since they use the
 * notification without a null check. attachToSlider only matters for notifications placed right of
 * the drawer that name a target starter.
 */
package com.evririo.lockscreen.notifications.animation;

import android.graphics.Canvas;
import android.view.animation.Interpolator;

import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.ui.OverlayImage;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;

import java.lang.ref.WeakReference;

public abstract class NotificationAnimation {

    private static final String TAG = NotificationAnimation.class.getSimpleName();

    /**
     * -1 means "not started"; onDraw draws nothing and getProgress returns 1 while it is negative.
     */
    protected long mStartTime = -1;
    /**
     * Length in milliseconds; a value of zero or below makes getProgress jump straight to 1.
     */
    protected long mDuration = 300;
    protected boolean mIsRunning = false;

    protected Interpolator mInterpolator;
    protected AnimationListener listener;

    protected AbsNotification notification;
    protected SliderPanel sliderPanel;

    /**
     * The weak reference does not keep the child reachable, so it may read as cleared later;
     * applyTransform checks for that before using it.
     */
    protected WeakReference<SliderChild> sliderChildRef;

    /**
     * Expected to be called on every frame; it draws before checking the end time, so the frame
     * drawn past the end shows full progress and then stops.
     */
    public void onDraw(Canvas canvas) {
        if (mStartTime >= 0 && mIsRunning) {
            draw(canvas);

            // With duration 300 started at time t, a frame at t+301 is drawn with progress clamped
            // to 1, then stop fires onAnimationEnd.
            if (System.currentTimeMillis() > mStartTime + mDuration) {
                stop();
            }
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Calling this again restarts the clock from now and fires onAnimationStart again.
     */
    public void start() {
        mIsRunning = true;
        mStartTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onAnimationStart();
        }
    }

    public void stop() {
        mIsRunning = false;
        mStartTime = -1;

        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setNotification(AbsNotification notification) {
        this.notification = notification;
    }

    /**
     * The weak child reference is set only when the target starter resolves to a plugin; otherwise
     * any earlier reference is kept.
     */
    public void attachToSlider(SliderPanel sliderPanel) {
        this.sliderPanel = sliderPanel;

        if (notification.getPosition() == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER &&
                notification.getTargetStarter() != null) {

            ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginById(notification.getTargetStarter());
            if (plugin != null) {
                SliderChild child = this.sliderPanel.findChildByPluginId(plugin.getPluginId());
                sliderChildRef = new WeakReference<>(child);
            }
        }
    }

    /**
     * With duration 300 and 150 ms elapsed, the raw value is 0.5, and 400 ms is clamped to 300,
     * giving 1.0. The interpolator may then push the value past 1, as an overshoot does.
     */
    protected float getProgress() {
        if (mStartTime < 0 || mDuration <= 0) {
            return 1;
        }

        long current = System.currentTimeMillis();
        if (current <= mStartTime) {
            return 0;
        }

        float progress = Math.min(current - mStartTime, mDuration) / (float) mDuration;

        if (mInterpolator != null) {
            progress = mInterpolator.getInterpolation(progress);
        }

        return progress;
    }

    /**
     * The slider panel's scroll offset is added only for right-of-drawer notifications with a
     * target starter, and only after attachToSlider has supplied a panel.
     */
    protected float getAdjustedY() {
        float y = notification.getView().getY();

        if (notification.getPosition() == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER &&
                notification.getTargetStarter() != null && sliderPanel != null) {
            float offset = sliderPanel.getScrollOffset();
            y += offset;
        }

        return y;
    }

    protected abstract void draw(Canvas canvas);

    public interface AnimationListener {
        public void onAnimationStart();
        public void onAnimationEnd();
    }
}
