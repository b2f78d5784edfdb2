/*
 * Plays the notification's grow animation in reverse, shrinking the view with accelerating speed
 * instead of growing it.
 */
package com.evririo.lockscreen.notifications.animation;

import android.view.animation.AccelerateInterpolator;

public class AccelerateAnimation extends OvershootAnimation {

    public AccelerateAnimation() {
        setInterpolator(new AccelerateInterpolator());
    }

    @Override
    protected float getProgress() {
        // Flips the eased 0..1 range to 1..0; for example, an eased 0.25 becomes scale 0.75, and
        // an unstarted animation gives 0.
        return 1 - super.getProgress();
    }
}
