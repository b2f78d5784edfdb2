package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;

/**
 * Static image child: never animated, and the loading state changes nothing.
 */
public class ImageSliderPlugin extends PluginSliderChild {
	
    public ImageSliderPlugin(final Context context, final boolean enabled) {
        super(context, new AnimatedImageView(context));
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

	@Override
	public void showLoadingState(boolean isLoading) {
	}
}
