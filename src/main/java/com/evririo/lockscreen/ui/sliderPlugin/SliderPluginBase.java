/*
 * Abstract base for slider plugin children built on ProgressAnimatedChild, requiring a show method
 * that takes a force flag.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;

import com.evririo.lockscreen.ui.child.ProgressAnimatedChild;

public abstract class SliderPluginBase extends ProgressAnimatedChild {

    public SliderPluginBase(final Context context,
            final int pluginId) {
        super(context, pluginId);
    }

    public abstract void show(boolean force);
}
