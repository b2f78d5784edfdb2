/*
 * Declares the contract for supplying an animated child view.
 */
package com.evririo.lockscreen.plugins;

import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;

public abstract class AnimatedChildProvider {
	public abstract AbstractAnimatedChild getAnimatedChild();
}
