/*
 * A lock screen plugin that wraps a QuickSettingsController and forwards its lifecycle to it. The
 * controller supplies the single settings panel, is refreshed on state updates, collapse and
 * expand, and handles camera release and flashlight state. The plugin is allowed by default and
 * switched on in its constructor if it is off. It also follows interstitial ad state: during
 * loading it may call setPanelEnabled(true), and it posts tasks on the controller's handler to
 * call setPanelEnabled(false) once the ad is shown or fails. If the loading timeout passes first,
 * a task does the same and cancels the loading ad.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;

public class QuickSettingsPlugin extends AbstractPlugin {

	private QuickSettingsController mQuickSettings;

    public QuickSettingsPlugin(Context context) {
        super(context, createSliderIconFromPreloadedDrawables(context, R.string.drawable_icon_quicksettings, R.drawable.vec_quick_settings));
        setAllowByDefault(true);

        // The controller must exist before anything else runs, since every other method
        // dereferences mQuickSettings without a null check.
        initQuickSettings();

        // Forces the plugin on when its stored setting is off.
        if (!PluginSettings.isPluginEnabled(context, this)) {
            PluginSettings.setPluginEnabled(context, this, true, false);
        }
    }

    public synchronized void initQuickSettings() {
        // The old controller unregisters its state receiver before being replaced, so repeated
        // calls leave only the new one registered.
        if (mQuickSettings != null) {
            mQuickSettings.unregisterStateReceiver();
        }

    	mQuickSettings = new QuickSettingsController(mContext, this);

    }

    @Override
    public void update(final int screen, final boolean isUserAction) {
        // no-op as all has already been updated in updatePluginState method
    }

    @Override
    public AbstractAnimatedChild getChild(final int screen, final LockerActivity.PluginViewType pluginViewType) {
        // The same panel is returned for every screen and view type, matching the single screen
        // count.
        return mQuickSettings.getSettingsPanel();
    }

    @Override
    public SliderChild getSliderChild(final Context context, final int screenHeigth, final int screenWidth) {
        SliderChild sliderChild = super.getSliderChild(context, screenHeigth, screenWidth);
        // The banner, when present, is refreshed each time the slider child is requested.
        if(sliderChild.getBanner() != null) {
            sliderChild.getBanner().refresh();
        }

        return sliderChild;
    }

    @Override
    public INotification getNotification(final int screen) {
        return null;
    }

    @Override
    public void unlock(final int screen) {
    }

    @Override
    public int getScreenCount(final LockerActivity.PluginViewType pluginViewType) {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePluginState() {
        super.updatePluginState();

        // The controller is updated after the base state, which is why update() has nothing left
        // to do.
        mQuickSettings.update();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return getContext().getString(R.string.quick_settings_plugin_name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return getContext().getString(R.string.quick_settings_plugin_description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScreenInfo(final int screen) {
        return getContext().getString(R.string.quick_settings_plugin_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Intent getSettingsIntent() {
        return null;
    }


    @Override
    public String getScreenDescription(final int screen) {
        return null;
    }


    @Override
    public void onCollapse(final SliderChild slider) {
        super.onCollapse(slider);

        // refresh state and close the settings panel
    	mQuickSettings.refreshState();
    	mQuickSettings.dismissSettingsPanel();
    }

    @Override
    public void onExpand(final SliderChild slider) {
    	// Pausing and resuming at once restarts the camera preview before the sound, airplane,
    	// Bluetooth and Wi-Fi states are re-read. super.onExpand runs only after the controller is
    	// synced.
    	mQuickSettings.pauseCameraPreview();

    	mQuickSettings.resumeCameraPreview();

        mQuickSettings.syncSoundMode();
        mQuickSettings.refreshAirplaneState();
        mQuickSettings.refreshBluetoothState();
        mQuickSettings.refreshWifiState();


    	super.onExpand(slider);

    }

    @Override
    @NonNull
    public Drawable getDefaultSettingsIcon() {
        return PreloadedDrawables.getDrawable(getContext().getResources().getString(R.string.drawable_settings_quicksettings_icon));
    }


    /**
	 * Releases the camera.
	 */
	public void releaseCamera() {
        // Also reached from FlashLightNotificationReciever when the turn-off action arrives.
        mQuickSettings.releaseCamera();
	}


    @Override
    public String getPluginEnabledKeyByPackage() {
        return super.getPluginEnabledKeyByPackageFixed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 applies the flashlight state whatever the result code is.
		if (requestCode == 1) {
			mQuickSettings.applyFlashlightState(true);
		}
    }

    @Override
    public void onInterstitialStateChange(@NonNull final AdWrapper adWrapper, @NonNull final AdWrapper.IInterstitialsStateListener.AdState state) {
        super.onInterstitialStateChange(adWrapper, state);

        switch(state) {
            case STARTED:
                // Any pending timeout task is removed first so at most one is queued, since the
                // same instance is reused.
                mQuickSettings.getHandler().removeCallbacks(mRemoveLoadingAnimationTask);
                int timeoutSeconds = adWrapper.getLoadingTimeoutSeconds();
                mRemoveLoadingAnimationTask.setTimeoutSeconds(timeoutSeconds);
                // Example: a 10 second timeout posts the task after 10 * 1000 + 100 = 10100 ms;
                // the long literal keeps the multiplication in long.
                mQuickSettings.getHandler().postDelayed(mRemoveLoadingAnimationTask, timeoutSeconds * 1000L + 100);
                // falls through
            case ABOUT_TO_SHOW:
                if (adWrapper.isLoadingAnimationEnabled()) {
                    mQuickSettings.setPanelEnabled(true);
                }
                break;
            case SHOWN:
            case FAILED:
                // The ad resolved before the timeout, so the timeout task is dropped and
                // setPanelEnabled(false) is called 300 ms later.
                mQuickSettings.getHandler().removeCallbacks(mRemoveLoadingAnimationTask);
                mQuickSettings.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mQuickSettings.setPanelEnabled(false);
                    }
                }, 300);
                break;
            default:
                break;
        }
    }

    /**
     * One shared instance lets removeCallbacks find a task posted earlier and carries the timeout
     * of the latest STARTED state.
     */
    private RemoveLoadingAnimationTask mRemoveLoadingAnimationTask = new RemoveLoadingAnimationTask();

    private class RemoveLoadingAnimationTask implements Runnable {
        int timeoutSeconds;

        public void setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        @Override
        public void run() {
            mQuickSettings.setPanelEnabled(false);

            // The timeout goes to cancelLoadingAd in milliseconds as text, e.g. 10 seconds becomes
            // "10000".
            String timeout = Long.toString(timeoutSeconds * 1000L);
            cancelLoadingAd(timeout, CancelReason.TIMEOUT);
        }
    }
}
