/*
 * Holds the progress value and the in/out animation state of an animated child, and delegates
 * timing to a ProgressAnimator. Starting an in or out animation blocks manual setProgress calls
 * until endAnimation resets everything.
 */
package com.evririo.lockscreen.ui.child;

import android.content.Context;

public abstract class ProgressAnimatedChild extends AbstractAnimatedChild {

    protected AbstractAnimatedChild.ProgressDirection progressDirection;

    // Actual Progress Value
    protected float progress = 0.0f;
    protected int layerIndex = 0;

    protected boolean animationStarted = false;
    /**
     * Set by startInAnimation and startOutAnimation. Cleared only by endAnimation.
     */
    private boolean innerAnimating = false;

    protected ProgressAnimator progressAnimator = new ProgressAnimator();

    protected abstract void onAnimationFinished();

    public ProgressAnimatedChild(Context context, int id) {
        super(context, id);
        // defaults
        progressDirection = ProgressDirection.LEFT;
    }

    @Override
    public synchronized void setProgress(float progress) {
        if (innerAnimating) {
            throw new RuntimeException("Can't set animation value becouse inner animaiont is not end!\n"
                    + "It could be happen when \"startInAnimaion()\" was called and after somebody try to set value!");
        }

        this.progress = progress;
        progressAnimator.syncProgress(progress);
    }

    @Override
    public synchronized void setProgressDirection(ProgressDirection pd) {
        progressDirection = pd;
    }

    public boolean isInProgress() {
        return progressAnimator.isRunning();
    }

    @Override
    public synchronized boolean startInAnimation() {
        // Always returns false. The ViewChild override relies on that result.
        innerAnimating = true;
        progressAnimator.startTimer();

        // start the animation
        return false;
    }

    @Override
    public synchronized boolean startOutAnimation() {
        innerAnimating = true;
        progressAnimator.startTimer();

        return false;
    }

    @Override
    public synchronized boolean endAnimation() {
        // Read before the reset, so the caller learns whether an animation was actually cut short.
        boolean wasAnimated = progressAnimator.isRunning();
        innerAnimating = false;
        progressAnimator.syncProgress(0.0f);
        progress = 0.0f;

        return wasAnimated;
    }

    @Override
    public boolean isAnimated() {
        return isInProgress();
    }

    protected float getProgress() {
        return progress;
    }

    @Override
    public void setLayerIndex(int frameIndex) {
        layerIndex = frameIndex;
    }

}
