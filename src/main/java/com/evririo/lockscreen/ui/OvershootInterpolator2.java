/*
 * Maps animation time to a value that rises from 0, overshoots past 1 and settles back with a
 * decaying sine; tension scales both the early curve and the size and decay of the oscillation.
 * Input 1 returns exactly 1.
 */
package com.evririo.lockscreen.ui;

import android.view.animation.Interpolator;

/**
 * An overshoot interpolator with changeable tension
 */
public class OvershootInterpolator2 implements Interpolator {
    private float tension;

    public OvershootInterpolator2(float tension) {
        this.tension = tension;
    }

    public OvershootInterpolator2() {
        this(1.0f);
    }


    @Override
    public float getInterpolation(float input) {

        // The damped sine at input 1 would land only near 1, not on it.
        if (input == 1f) return 1f;

        // Both branches give about 0.88 at input 0.4 with tension 1, so the curve has no visible
        // jump where they meet.
        if (input > 0.4f) {
            return (float) (4*tension*Math.sin(7.854*(Math.pow(input,2.3)-0.2))/Math.exp(5.0*input/tension+1)+1);
        }
        else return input * ((1.8f / tension) + input);
    }
}
