/*
 * Declares one method that creates an AbstractBannerChild for a given Context.
 */
package com.evririo.lockscreen.plugins.controller.banners;

import android.content.Context;

import com.evririo.lockscreen.ui.sliderPlugin.AbstractBannerChild;

public interface SliderPluginFactory {

    AbstractBannerChild createSliderPlugin(Context context);

}
