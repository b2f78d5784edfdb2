/*
 * Remaps progress scaled by 1.3: a sine rise below 0.3, then one minus a shifted bounce curve.
 */
package com.evririo.lockscreen.ui.animation;

import android.view.animation.BounceInterpolator;

public class OvershootBounceInterpolator extends BounceInterpolator{
	@Override
	public float getInterpolation(float t){
		t *= 1.3f;
		return t < 0.3f ? (float) Math.sin(5.2f * t) : 1f - super.getInterpolation(t - 0.3f);
	}
}
