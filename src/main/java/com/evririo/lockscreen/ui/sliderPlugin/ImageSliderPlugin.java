package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;

/**
 * Static image child: never animated, and the loading state changes nothing. As a list's sliding
 * view it is shown and hidden.
 */
public class ImageSliderPlugin extends PluginSliderChild implements Showable {
	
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

	@Override
	public void show() {
		setVisible(true);
	}

	@Override
	public void hide() {
		setVisible(false);
	}

	@Override
	public boolean isAnimating() {
		return false;
	}
}
