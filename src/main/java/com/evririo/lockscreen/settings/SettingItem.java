package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;

/**
 * Base interface for settings items
 */
public interface SettingItem extends Comparable<SettingItem> {
    /**
     * @return Plugin model
     */
    ILockScreenPlugin getPlugin();

    /**
     * @return the name
     */
    String getName();
    /**
     * @return the description
     */
    String getDescription();
    /**
     * @return the icon
     */
    Drawable getIcon(BitmapTarget target);

    /**
     * @return whether enabled.
     */
    boolean isEnabled();

    /**
     * Sets whether enabled.
     */
    void setEnabled(boolean value);

    /**
     * @return The package name of the plugin associated with the setting. May return null if it is an internal setting
     */
    public String getPackageName();
    
    /**
     * @return SortOrder defined from packages
     */
    public Integer getSortOrder();

    /**
     * ExternalSiteSetting ignores this call. Items without a plugin, such as ExternalSiteSetting,
     * also return null from getPlugin, getPackageName and getSortOrder, so callers must handle
     * null.
     */
    public void onActivityClick(Activity activity);

    /**
     * Return true if the plugin has children
     */
	public boolean isDrawerWithChildren();

	/**
	 * Return true if the setting is allowed by default.
	 * False otherwise.
	 */
	public boolean isAllowedByDefault();
}
