/*
 * Lets a settings screen hand a ScreenDimmer to a preference so its dialog window can be dimmed.
 */
package com.evririo.lockscreen.settings.views;

import android.support.annotation.Keep;

import com.evririo.lockscreen.ui.utils.ScreenDimmer;

@Keep
public interface ScreenDimmerHolder {
    void setDimmer(ScreenDimmer dimmer);
}
