/*
 * Sets the contract for scene children that animate in and out under a progress value with a left
 * or right direction. An out animation reports false unless a subclass overrides
 * startOutAnimation.
 */
package com.evririo.lockscreen.ui.child;

import android.content.Context;

public abstract class AbstractAnimatedChild extends SceneChild {
    public enum ProgressDirection {
        LEFT,
        RIGHT
    }

    public abstract boolean startInAnimation();
    public abstract boolean endAnimation();
    public abstract void setProgress(float progressValue);
    public abstract void setProgressDirection(ProgressDirection pd);
    public abstract void setLayerIndex(int frameIndex);
    public boolean startOutAnimation() {
        return false;
    }

    public AbstractAnimatedChild(Context context, int id) {
        super(context, id);
    }
}
