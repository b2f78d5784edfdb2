/*
 * Draws one plugin's tile in the slider: a coloured background, the plugin icon or a temporary
 * changed icon, a notification badge, two stroke lines along the bottom edge and an optional
 * pulsing glow. Touches are hit-tested against the tile and passed to a horizontal
 * TouchGestureDetector that reports to the given ScrollListener. setPlugin must run before accept,
 * onExpand and removeRedDot, because they use mPlugin without a null check. Expanding swaps the
 * drawable and background colour and clears the glow, the red dot and the changed icon, recording
 * each in preferences, the database or analytics; collapsing restores the normal look.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.animation.CycleInterpolator;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.IntCallback;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.animation.TimedAnimator;
import com.evririo.lockscreen.ui.sliderPlugin.drawable.SwitchableDrawable;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.ScrollListener;
import com.evririo.lockscreen.ui.touchHandling.TouchGestureDetector;
import com.evririo.lockscreen.ui.utils.ImageSize;
import com.evririo.lockscreen.controller.BadgeDrawable;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.evririo.start.server.recommender.model.RedDotData;

import java.sql.SQLException;

class DraggableBlock implements IntCallback {
    private static final String TAG = DraggableBlock.class.getSimpleName();
    private final SwitchableDrawable iconHolder;
    protected ILockScreenPlugin mPlugin;
    private Context mContext;
    private TouchGestureDetector<DraggableBlock> gestureDetector;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Field initialisers run before the constructor body, while mWidth and mHeight are still 0, so
     * this starts empty and the constructor sets the real size.
     */
    private RectF bounds = new RectF(0, 0, this.mWidth, this.mHeight);
    private int notificationCount;
    private BadgeDrawable badge;
    private int mColor = 0;
    private float scale = 1f;
    private boolean mIsExpanded = false;
    private boolean animated = false;
    private Drawable icon;
    /**
     * This field is static, so each constructor replaces it and all blocks share the animation
     * created last.
     */
    private static GlowAnimation glowAnimation;
    private final Drawable glowDrawable;
    private SharedPreferences preferences;
    private final Paint topStrokePaint;
    private final Paint bottomStrokePaint;
    private String mSetterName;
    int mWidth, mHeight;

    public DraggableBlock(Context aContext, SwitchableDrawable iconHolder, @Nullable Drawable icon, int color,
                  ScrollListener listener, ImageSize iconSize) {
        mContext = aContext;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        this.iconHolder = iconHolder;
        this.icon = icon;
        glowDrawable = mContext.getResources().getDrawable(R.drawable.icon_glow);

        final Drawable[] iconDrawables = iconHolder.getDrawables();
        for (Drawable drawable : iconDrawables) {
            // An alpha of 230 out of 255 leaves the plugin icons slightly translucent.
            drawable.setAlpha(230);
        }

        mColor = color;
        final Resources resources = aContext.getResources();
        mWidth = iconSize.width;
        mHeight = iconSize.height;

        bounds.set(0, 0, mWidth, mHeight);
        setDrawBounds(0, 0, mWidth, mHeight);

        final float density = aContext.getResources().getDisplayMetrics().density;

        mPaint.setColor(color);
        topStrokePaint = new Paint();
        topStrokePaint.setColor(Application.getInstance().getSettings().colors.topLineColor.get());
        topStrokePaint.setStrokeWidth(1.5f * density);

        bottomStrokePaint = new Paint();
        bottomStrokePaint.setColor(Application.getInstance().getSettings().colors.bottomLineColor.get());
        bottomStrokePaint.setStrokeWidth(1.5f * density);

        gestureDetector = new TouchGestureDetector<>(aContext, this);
        gestureDetector.setScrollType(IGestureDetector.ScrollType.HORIZONTAL);
        gestureDetector.setScrollListener(listener);

        badge = new BadgeDrawable(resources, 16);
        // This is the number of glow cycles before the glow stops; it defaults to 3, and 0 or less
        // lets the glow repeat until it is disabled.
        int times = PreferenceFactory.integerPreference(mContext,
                R.string.glow_cycle_count_max_value_key,
                3, DebouncedQueues.provisionedFilter).get();

        glowAnimation = new GlowAnimation(times);
    }

    /**
     * Set plugin for this view
     * Also register listener for plugin's notification
     * @param aPlugin instance of ILockScreenPlugin
     */
    public void setPlugin(final ILockScreenPlugin aPlugin) {
        mPlugin = aPlugin;
        // The key is built per plugin and then replaced by the value stored under it, or an empty
        // string if there is none; only that stored name is kept, for analytics in clearIcon.
        mSetterName = "changeIconNotification_CHANGE_ICON_SETTER_NAME_" + mPlugin.getPluginId();
        mSetterName = preferences.getString(mSetterName, "");

        final INotification notification = mPlugin.getNotification(0);
        if (notification != null) {
            // Registers this block so the notification calls accept() whenever it changes.
            notification.setListener(this);
        }

        boolean isPluginEnabled = mPlugin.isNotificationEnabled();
        // The changed icon is marked on the plugin only once: not if it is already set or already
        // consumed, and only while the plugin's notifications are enabled.
        if (icon != null && !hasChangedIcon() && !isChangedIconConsumed() && isPluginEnabled) {
            Logger.i(TAG, "DragganleBlock : setPlugin - set icon");
            mPlugin.markChangedIconSet(icon);
        }
    }

    private void consumeChangedIcon() {
        if (mPlugin != null) {
            mPlugin.markChangedIconConsumed(icon);
        }
    }

    private boolean hasChangedIcon() {
        return mPlugin != null && mPlugin.isChangedIconSet(this.icon);
    }

    private boolean isChangedIconConsumed() {
        return mPlugin !=null && mPlugin.isChangedIconConsumed(icon);
    }

    @Override
    public void accept(int value) {
        final INotification notification = mPlugin.getNotification(0);
        // Only COUNTER notifications update the badge, and the count is read from the notification
        // itself; the slider panel is refreshed for every type.
        switch (notification.getNotificationType()) {
            case COUNTER:
                notificationCount = notification.getCount();
                refreshBadge();
                break;
        }
        LockerActivity.refreshSliderPanel();
    }

    public void setScale(float scale) {
        this.scale = scale;
        float scaledWidth = mWidth * this.scale;
        // Only the width scales here, so the hit area's height stays mHeight.
        bounds.set(0, 0, scaledWidth, mHeight);

        if (scaledWidth < mWidth) {
            // Shrinking keeps the drawables at full size but shifts them left so their right edge
            // stays at the scaled width: with mWidth 100 and scale 0.6, the bounds run from -40 to
            // 60.
            int leftTrim = (int) (scaledWidth - mWidth);
            int rightTrim = leftTrim + mWidth;
            setDrawBounds(leftTrim, 0, rightTrim, mHeight);
        } else {
            // Growing enlarges the drawables in both directions and centres them vertically: with
            // mHeight 100 and scale 1.2, the height is 120, the offset is -10 and the bounds run
            // from -10 to 110.
            int correctedHeight = (int) (mHeight * this.scale);
            int verticalOffset = (0 - (correctedHeight - mHeight) / 2);
            setDrawBounds(0, verticalOffset, (int) scaledWidth, correctedHeight + verticalOffset);
        }
        final int badgeIntrinsicWidth = badge.getIntrinsicWidth();
        final int badgeIntrinsicHeight = badge.getIntrinsicHeight();
        final int halfWidth = badgeIntrinsicWidth / 2;
        final Rect currentBounds = iconHolder.getCurrentDrawable().getBounds();
        // Centres the badge horizontally on the icon's right edge, at the top of the tile.
        badge.setBounds(currentBounds.right - halfWidth, 0, currentBounds.right + halfWidth, badgeIntrinsicHeight);
        refreshBadge();
    }

    /**
     * Keeps the switchable drawables, the glow and the changed icon in the same rectangle so they
     * overlay exactly.
     */
    private void setDrawBounds(int left, int top, int right, int bottom) {
        final Drawable[] drawables = iconHolder.getDrawables();
        for (Drawable drawable : drawables) {
            drawable.setBounds(left, top, right, bottom);
        }
        glowDrawable.setBounds(left, top, right, bottom);
        if (icon != null) {
            icon.setBounds(left, top, right, bottom);
        }
    }

    private void refreshBadge() {
        badge.setCount(notificationCount);
        badge.updateTextBounds();
    }

    public void draw(Canvas c) {
        c.save();
        c.drawRect(bounds, mPaint);
        boolean stillAnimated;

        // An expanded tile shows only the expanded drawable, with no badge and no bottom lines.
        if (mIsExpanded) {
            iconHolder.getCurrentDrawable().draw(c);
        } else {
            if (icon != null && mPlugin != null) {
                /*
                A changed icon replaces the plugin icon until it is consumed by clearIcon().
                */
                if (!mPlugin.isChangedIconConsumed(icon) &&
                        mPlugin.isChangedIconSet(icon)) {
                    icon.draw(c);
                } else {
                    iconHolder.getCurrentDrawable().draw(c);
                    drawBadge(c);
                    drawBadgeOverlay(c);
                }
            } else {
                iconHolder.getCurrentDrawable().draw(c);
                drawBadge(c);
                drawBadgeOverlay(c);
            }

            // The top line sits one stroke width above the bottom line, so the two form a double
            // edge along the bottom.
            float strokeOffset = bottomStrokePaint.getStrokeWidth();
            c.drawLine(bounds.left, bounds.bottom - strokeOffset, bounds.right, bounds.bottom - strokeOffset, topStrokePaint);
            c.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, bottomStrokePaint);
        }

        if (animated) {
            glowDrawable.setAlpha(glowAnimation.getAlpha());
            glowDrawable.draw(c);
            // The flag is cleared once the glow animator has finished, so later draws skip the
            // glow.
            stillAnimated = glowAnimation.isRunning();
            animated = stillAnimated;
        }


        c.restore();
    }

    private void drawBadge(Canvas c) {
        // The comparison is exact: any scale other than 1 set by setScale hides the badge, and a
        // zero count hides the number badge but not the overlay drawn by drawBadgeOverlay.
        if (scale == 1 && notificationCount != 0) {
            badge.draw(c);
        }
    }

    private void drawBadgeOverlay(Canvas c) {
        if (scale == 1) {
            badge.drawIfVisible(c);
        }
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        // Enabling restarts the shared glow from cycle zero; disabling stops it.
        glowAnimation.setEnabled(animated);
    }

    public void clearIcon(String aNotificationTextTrimmed) {
        // The changed icon is consumed at most once; afterwards icon is null, so later calls only
        // invalidate the drawable.
        if ((this.icon != null) &&
                hasChangedIcon() &&
                !isChangedIconConsumed()) {
            consumeChangedIcon();
            this.icon = null;

            GA.getInstance(mContext).reportNotificationAction(mPlugin.getPluginId(),
                    "Clear Icon", mSetterName, aNotificationTextTrimmed);
        }

        iconHolder.getCurrentDrawable().invalidateSelf();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getScaledWidth() {
        return (int) (mWidth*scale);
    }

    public boolean onTouch(MotionEvent event) {
        int action = event.getAction();
        boolean result = contains(event.getX(), event.getY());
        // A DOWN event outside the tile is not passed on, so gestures can only start inside it;
        // every other action is forwarded, so a drag that leaves the tile keeps being tracked.
        if ((action == MotionEvent.ACTION_DOWN) && result || action != MotionEvent.ACTION_DOWN) {
            result |= gestureDetector.onTouch(event);
        }
        return result;
    }

    public void collapse() {
        mIsExpanded = false;
        updateIcon();
        mPaint.setColor(mColor);
    }

    private void updateIcon() {
        iconHolder.selectDrawable(mIsExpanded);
    }

    /**
     * Ends an expand that hands over to the plugin at once: the icon looks collapsed again.
     */
    public void onExpandComplete() {
        collapse();
    }

    /**
     * Redraws the icon with the current badge count and state.
     */
    public void refresh() {
        refreshBadge();
        updateIcon();
        iconHolder.getCurrentDrawable().invalidateSelf();
    }

    public void onExpand() {
        mIsExpanded = true;
        updateIcon();
        mPaint.setColor(mPlugin.getTitleBackColor());
        // Stops drawing the glow while the tile is expanded.
        animated = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key = "GlowingData_" + mPlugin.getPluginId();
        if (preferences.contains(key)) {
            // Reports the stored glow interval and then reschedules or removes the glow entry; a
            // negative result means the entry was missing or malformed, and nothing is reported.
            int glowInterval = GlowTimer.consumeGlowInterval(preferences, key);
            if (glowInterval >= 0) {
                GA.getInstance(mContext).reportNotificationSwitch(mPlugin.getPluginId(), "Glow Stopped", Integer.toString(glowInterval));
            }
        }

        if (badge.isBadgeVisible()) {
            removeRedDot();
        }
        // Also clears the changed icon, tagged with a fixed reason for analytics.
        clearIcon("Starter Opened");
    }

    public void resetColor() {
        mPaint.setColor(mColor);
    }

    private boolean contains(float xf, float yf) {
        // The horizontal hit area is twice the current width: a width of 100 accepts x from 0 up
        // to, but not including, 200.
        boolean acceptableTestArea = xf >= 0 && xf < bounds.width() * 2;
        boolean acceptableTest2Area = yf >= 0 && yf < bounds.height();
        return acceptableTestArea && acceptableTest2Area;
    }

    public void cancel() {
        gestureDetector.cancel();
    }

    public void clearGestures() {
        gestureDetector.clear();
    }

    public void setRedDotVisible(boolean aVisible) {
        badge.setVisible(aVisible);
    }

    private void removeRedDot() {
        try {
            // Looks up the first red-dot record whose target is this plugin.
            RedDotData redDotData = Application.getInstance().getPersistencyManager().getDao(RedDotData.class)
                    .queryBuilder().where().eq("target_starter", mPlugin.getPluginId()).queryForFirst();
            if (redDotData != null) {
                setRedDotVisible(false);
                GA.getInstance(mContext).reportNotificationAction2(mPlugin.getPluginId(), "Red Dot Stopped", redDotData.getInterval() + "");
                // An interval of 0 means the red dot is shown once, so the record is deleted;
                // otherwise the next show time is computed and saved.
                if (redDotData.getInterval() == 0) {
                    Application.getInstance().getPersistencyManager().getDao(RedDotData.class).delete(redDotData);
                } else {
                    redDotData.calculateShowTime();
                    Application.getInstance().getPersistencyManager().getDao(RedDotData.class).update(redDotData);
                }
            }
        } catch (SQLException ex) {
            // Database errors are only logged.
            Logger.e(TAG, "removeRedDot", ex);
        }
    }

    private static class GlowAnimation implements TimedAnimator.Listener {
        private int frameCount;
        private int maxCycles;

        public GlowAnimation(int cycleCount) {
            cycleAnimator.setRange(0, 255);
            cycleAnimator.setListener(this);
            maxCycles = cycleCount;
        }

        /**
         * This field is declared after the constructor but initialised before the constructor body
         * runs, so the constructor can configure it; a CycleInterpolator of half a cycle, sin(pi
         * t), rises from 0 to 1 and back to 0 over each 1700 ms run, across the 0 to 255 range set
         * in the constructor.
         */
        private TimedAnimator cycleAnimator = new TimedAnimator(1700, new CycleInterpolator(0.5f));

        private int getAlpha() {
            return cycleAnimator.getValue();
        }


        @Override
        public void onRepeat(TimedAnimator animator) {
            // Counts completed cycles: with maxCycles 3, the third repeat turns repetition off and
            // stops the animator, while a value of 0 or less never stops it here.
            if (maxCycles > 0) {
                frameCount++;
                if (frameCount >= maxCycles) {
                    cycleAnimator.setRepeating(false);
                    cycleAnimator.stop();
                }
            }
        }

        @Override
        public void onStart(TimedAnimator animator) {
        }

        @Override
        public void onEnd(TimedAnimator animator) {
        }

        public void setEnabled(boolean b) {
            cycleAnimator.setRepeating(b);
            if (b) {
                frameCount = 0;
                cycleAnimator.start();
            } else {
                cycleAnimator.stop();
            }
        }

        public boolean isRunning() {
            return cycleAnimator.isRunning();
        }
    }
}
