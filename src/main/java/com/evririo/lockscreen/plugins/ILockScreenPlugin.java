package com.evririo.lockscreen.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.controller.banners.SliderPluginFactory;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChildListener;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;

import java.util.Map;

/**
 * 
 * Provides interface definition for lock screen plugins
 * 
 * 
 */

public interface ILockScreenPlugin extends PluginLifecycle,
        AdWrapper.IInterstitialsStateListener,
        SliderPanel.VisibilityListener,
        SliderChildListener,
        Comparable<ILockScreenPlugin> {
    public String getName();

    public String getDescription();

    public boolean isDrawerWithChildren();
    /**
     * ReaderPlugin ignores max and viewType here and returns its single ViewChild on every call.
     */
    public AbstractAnimatedChild getChild(int max, LockerActivity.PluginViewType viewType);

    public SliderChild getSliderChild(Context context, int height, int width);
    public void attachBanners(SliderPluginFactory factory);

    public Drawable getIcon(BitmapTarget target);

    public void setVisible(boolean isVisible);

    public void setSettingsIcon(@NonNull BitmapResolver.DrawableTarget callBack);

    public void setSliderIcon(@NonNull DrawablePair drawablePair);

    /**
     * The same-named IconChangeTracker methods compare the drawable by reference and the change
     * time. An icon counts as consumed only after its latest change was first marked set and then
     * marked consumed.
     */
    public boolean isChangedIconConsumed(Drawable currentSliderIcon);

    public boolean isChangedIconSet(Drawable currentSliderIcon);

    public void markChangedIconConsumed(Drawable currentIcon);

    public void markChangedIconSet(Drawable currentIcon);


    
    public boolean setEnabled(boolean isEnabled);

    public boolean isEnabled();

    public boolean isNotificationEnabled();

    public boolean setNotificationEnabled(boolean isEnabled);

    /**
     *  Get Enriched information, optimized to smart starter
     **/
    public EnrichedInformation getEnrichedInformation();

    /**
     * EnrichedInformation accepts a null EnrichedDrawerData and then leaves every field at its
     * default.
     */
    public void setEnrichedInformation(EnrichedDrawerData enrichedData);

    public void initializeFromSettings();

    /**
     * ReaderPlugin makes this final and asserts that the activity implements SliderViewController
     * before storing it as the slider controller.
     */
    public void registerActivity(@NonNull Activity activity);
    
    /**
     * Gets settings intent.
     * @return settings intent or null if plugin has no settings
     */
    public Intent getSettingsIntent();

    /**
     * This method returns the  shared preference key name to retrieve the
     * plugin enable/disable setting
     * @return the enable/disable preference key
     */
    public String getPluginEnabledKey();

    /**
     * This method returns the shared preference key name to retrieve the
     * package name of the plugin  (used by the slider to sort the icons)
     * @return the package name preference key
     */
    public String getPluginEnabledKeyByPackage();

    /**
     * This method returns the shared preference key name to retrieve the
     * notification enable/disable setting of the plugin
     * @return the preference key
     */
    public String getPluginNotificationEnabledKey();

    public Integer getPluginIndex();

    /**
     * ReaderPlugin uses this id to query its ad configuration, to open itself through
     * LockerActivity and to build reader controllers.
     */
    public String getPluginId();

    public String getPackageName();

    public int getScreenCount(LockerActivity.PluginViewType pluginViewType);

    public String getScreenDescription(int pos);

    public String getScreenInfo(int pos);

    public SpannableString getSpannableScreenDescription(int pos);

    public int getTitleFontColor();

    public int getDescriptionFontColor();

    public int getTitleBackColor();

    public void setCollapsedChangeIcon(Bitmap b, String setterName);
    
    
    /**
     * Invoked when an activity is destroyed. Used to declare force destroy of plugin
     * in some situations.
     * @param activity which has been Destroyed
     */
    public void onDestroy(Activity activity);

    /**
     * Method invoked as the screen position changed or the locked screen is
     * closed
     */
    public void unlock(int activeScreenPosition);

    /**
     * When the Locker is unlocked with skipParams, with this method you're okay to start the main application
     * @param activeScreenPosition - the position
     * @param unlockParams - the parameters that describe the unlock part  
     */
    public void unlock(int activeScreenPosition, @Nullable Map<String, String> unlockParams);

    public boolean softPauseActivity();
    
    public void screenOrienationChange(int orientation);
    
    public void updatePluginState();
    
    public void additionalSetUp(boolean isPluginActive);
    
    public boolean isAllowedByDefault();
    
    public boolean isVisibleInSettingsByDefault();
    
    public int getDrawingOrder();
    
    public void setDrawingOrder(int order);

    
    /**
     * This is a method to update internal variables at each slide
     * 
     * @param imageIndex	the current page on which the focus is moving
     * @param isOpen	true if the plugin is view open */
    public void update(int imageIndex, boolean isOpen);
    
    /**
     * If returns NULL, the Plugin doesn't support any notification.
     */
    public INotification getNotification(int position);

    public int getCurrentScreen();
    
    public boolean isTrashable();

    /**
     * ReaderPlugin forwards this to its view child before the base class. It also calls it for
     * screen 0 when a drag starts on an expanded slider.
     */
    public void onScreenDisplayStatusChange(int screenIndex, boolean isDisplayed);
    
    /**
     * Skip an ad-event of specific type once.
     */
    public void skipAdEventOnce(String adEventType);

    /**
     * Should skip an ad-event of specific type
     */
    public boolean shouldSkipAdEventOnce(@NonNull String adEventType);

    /**
     * Redeclared from Comparable. It adds no new contract; each implementation defines the plugin
     * order it gives.
     */
    public int compareTo(ILockScreenPlugin other);

}
