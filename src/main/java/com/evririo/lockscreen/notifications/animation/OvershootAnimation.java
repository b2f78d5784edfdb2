/*
 * Grows a notification's view into place on the canvas with an overshooting ease. A notification
 * anchored beside a drawer icon stretches horizontally from its left edge at full height. Any
 * other notification scales evenly about its centre.
 */
package com.evririo.lockscreen.notifications.animation;

import android.graphics.Canvas;
import android.view.animation.OvershootInterpolator;

import com.evririo.lockscreen.ui.OverlayImage;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;

public class OvershootAnimation extends NotificationAnimation {

    public OvershootAnimation() {
        setInterpolator(new OvershootInterpolator());
    }

    @Override
    protected void draw(Canvas canvas) {
        float x = notification.getView().getX();
        float y = getAdjustedY();

        // Saving and then restoring to this count keeps the translate and scale from affecting
        // anything drawn later on the same canvas.
        int count = canvas.save();

        applyTransform(canvas, x, y);

        notification.getView().draw(canvas);

        canvas.restoreToCount(count);
    }

    public void applyTransform(Canvas canvas, float x, float y) {
        float progress = getProgress();
        if (notification.getPosition() == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER &&
                notification.getTargetStarter() != null) {

            if (sliderChildRef != null && sliderChildRef.get() != null) {
                SliderChild sliderChild = sliderChildRef.get();
                // Moves the start by the icon offset minus the icon width, but only while the
                // slider child is still reachable.
                x += sliderChild.getIconOffset() - sliderChild.getIconWidth();
            }

            canvas.translate(x, y);
            canvas.scale(progress, 1);
        } else {
            int halfW = notification.getView().getMeasuredWidth() / 2;
            int halfH = notification.getView().getMeasuredHeight() / 2;
            // With a width of 200 and progress 0.5, x moves by 100-50=50 and the scale is 0.5. The
            // view then covers x+50 to x+150, centred on its original box.
            canvas.translate(x + halfW - halfW * progress, y + halfH - halfH * progress);
            canvas.scale(progress, progress);
        }
    }
}
