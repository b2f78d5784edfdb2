/*
 * Wraps a view as a slider child whose isAnimated returns a plain flag, which QuickSettingsBuilder
 * sets while loading dots or tile animations run.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.content.Context;
import android.view.View;

import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;

public class QuickSettingsPanel extends PluginSliderChild {

    private boolean animated2 = false;

    public QuickSettingsPanel(Context context, View view) {
        super(context, view);
    }

    @Override
    public boolean isAnimated() {
        return animated2;
    }

    public void setAnimated2(boolean animated2) {
        this.animated2 = animated2;
    }
}
