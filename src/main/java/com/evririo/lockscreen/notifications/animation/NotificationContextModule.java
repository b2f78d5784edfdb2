package com.evririo.lockscreen.notifications.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.DecelerateInterpolator;

/**
 * Slides the notification in from the right edge of the screen to its place, slowing down at the
 * end. The screen width is read from the context's display metrics.
 */
public class NotificationContextModule extends NotificationAnimation {

    private final int screenWidth;

    public NotificationContextModule(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void draw(Canvas canvas) {
        final float x = notification.getView().getX();
        final float y = getAdjustedY();
        // At progress 0 the view starts just past the right edge; at 1 it is at x.
        final float start = Math.max(screenWidth - x, 0);

        int count = canvas.save();
        canvas.translate(x + start * (1 - getProgress()), y);
        notification.getView().draw(canvas);
        canvas.restoreToCount(count);
    }
}
