package com.evririo.lockscreen.plugins.dynamic;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;

import java.util.List;

public interface DynamicDataStore {
    /**
     * store data for starter name
     */
    void storeData(String starterName, EnrichedDrawerData starterSetter);

    /**
     * Any of the icons may be null and is then skipped.
     */
    boolean storeIcons(String starterName, Bitmap settingsIcon, Bitmap expandedIcon, Bitmap collapsedIcon);

    @Nullable
    Bitmap getExpandedIcon(String starterName);

    @Nullable
    Bitmap getCollapsedIcon(String starterName);

    @Nullable
    Bitmap getSettingsIcon(String starterName);

    /**
     * during storing data there will be generated id, this id can be found by name
     */
    int getOrCreateId(String starterName);

    /**
     * May return null when nothing is stored for the name.
     */
    EnrichedDrawerData getSetter(String starterName);

    boolean isDynamic(ILockScreenPlugin plugin);

    List<EnrichedDrawerData> getAllData();

}
