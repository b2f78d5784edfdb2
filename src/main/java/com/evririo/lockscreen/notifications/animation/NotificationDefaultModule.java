package com.evririo.lockscreen.notifications.animation;

import android.graphics.Canvas;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Fades the notification in at its place, from transparent to opaque.
 */
public class NotificationDefaultModule extends NotificationAnimation {

    public NotificationDefaultModule() {
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void draw(Canvas canvas) {
        final View view = notification.getView();
        final float x = view.getX();
        final float y = getAdjustedY();
        final int alpha = Math.round(255 * Math.min(Math.max(getProgress(), 0f), 1f));

        int count = canvas.saveLayerAlpha(x, y, x + view.getWidth(), y + view.getHeight(), alpha);
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.restoreToCount(count);
    }
}
