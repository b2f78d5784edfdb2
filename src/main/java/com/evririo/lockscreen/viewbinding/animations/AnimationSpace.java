package com.evririo.lockscreen.viewbinding.animations;

/**
 * State shared with the animations of dynamic themes.
 */
public final class AnimationSpace {

    /**
     * Whether the screen is on; animations stop drawing while it is off.
     */
    public static volatile boolean mScreenOn = true;

    private AnimationSpace() {
    }
}
