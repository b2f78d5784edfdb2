/*
 * Handles STARTER_POSITION setters by finding a plugin by starter name and setting its drawing
 * order. The requested position is used when the setter is enabled, and a near-maximal value when
 * it is disabled.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.StarterPositionData;
import com.google.common.base.Strings;

import java.util.concurrent.ExecutionException;

class StarterPositionSetter extends BaseSetter<StarterPositionData> {

    private static final String TAG = StarterPositionData.class.getSimpleName();
    private final PluginsController pluginsController;

    StarterPositionSetter(PluginsController pluginsController) {
        super(StarterPositionData.class, "STARTER_POSITION");
        this.pluginsController = pluginsController;
    }

    @Override
    protected void apply(@NonNull final StarterPositionData data, @NonNull GeneralSetter setter) throws ExecutionException {
        final ILockScreenPlugin plugin = pluginsController.getPluginByKey(data.getStarterName());
        if (plugin == null) {
            // An unknown starter name fails the setter with an ExecutionException that has no
            // cause attached.
            throw new ExecutionException("No Plugin found " + data.getStarterName(), null);
        }
        int position;
        // For example, a disabled setter with position 3 still gets Integer.MAX_VALUE - 1, which
        // is 2147483646.
        if (setter.isEnable()) {
            position = data.getPosition();
        } else {
            // a disabled starter gets a near-maximal drawing order
            position = Integer.MAX_VALUE - 1;
        }
        plugin.setDrawingOrder(position);
    }

    @Override
    protected void verifyData(@NonNull StarterPositionData data, @NonNull GeneralSetter setter) throws VerificationException {
        super.verifyData(data, setter);
        // Rejects a null or empty name before apply looks up the plugin.
        if (Strings.isNullOrEmpty(data.getStarterName())) {
            throw new VerificationException("empty StarterName");
        }
    }
}
