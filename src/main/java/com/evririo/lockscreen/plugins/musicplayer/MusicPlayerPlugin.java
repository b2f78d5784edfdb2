/*
 * A lock screen slider plugin that hosts the music player view inside a reusable FrameLayout
 * container, which is built on the main thread after the plugin attaches to an activity. A
 * headset-plug receiver registered in the constructor auto-enables the plugin on plug-in unless
 * the user preference says otherwise. On unplug it pauses playback and disables the plugin again
 * only if the headphones had enabled it; both cases refresh the current activity's plugins. Ad
 * state changes drive an interstitial loading overlay in the same container, with a timeout task
 * on the same handler that removes the overlay and cancels the load. Expanding requires storage
 * read permission.
 */
package com.evririo.lockscreen.plugins.musicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerMainView;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerNotification;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.permissions.PermissionRequestReason;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.brilerex.plugin.util.PluginKeys;

public class MusicPlayerPlugin extends ReaderPlugin {

    private static final String TAG = MusicPlayerPlugin.class.getSimpleName();

    /**
     * True only while the plugin was enabled by a headphone plug-in, so unplugging undoes that
     * automatic enable and never one the user made.
     */
    private boolean pluginSetWithEarphones;
    /**
     * Set on plug-in and cleared on unplug, whether or not the enabled state changed.
     */
    private boolean isStarterShownFirst;
    /**
     * Created once with the application context and reused across attaches; it holds both the
     * player view and the interstitial loading overlay.
     */
    private FrameLayout mContainer;
    /**
     * Null whenever no loading overlay is in the container.
     */
    private View mInterstitialLoadingView;
    private final HeadphonePlugReceiver    headphonePlugBroadcastReceiver;
    /**
     * Built with the attaching activity and dropped in onDestroy, so the next attach builds a new
     * one.
     */
    @Nullable
    private MusicPlayerMainView      mMusicPlayerView;

    /**
     * Bound to the main looper. UI setup, the timeout task and delayed overlay removal all run
     * here, so removeCallbacks can cancel any of them that are pending.
     */
    private final Handler mHandler;

    /**
     * One reused instance, so removeCallbacks can find and cancel a pending timeout.
     */
    RemoveLoadingAnimationTask mRemoveLoadingAnimationTask = new RemoveLoadingAnimationTask();

    public MusicPlayerPlugin(final Context context) {
        super(context, createSliderIconFromPreloadedDrawables(context, R.string.drawable_icon_player, R.drawable.vec_icon_player));
        setAllowByDefault(true);
        mHandler = new Handler(Looper.getMainLooper());
        headphonePlugBroadcastReceiver = new HeadphonePlugReceiver();
        // The receiver stays registered with this context for the plugin's lifetime. Headset plug
        // is a sticky broadcast, so registering may deliver the current state at once.
        context.registerReceiver(headphonePlugBroadcastReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        // Clears any player notification left over from before.
        MusicPlayerNotification.cancelNotification(Application.getInstance());
    }

    @Override
    protected void onAttachedToActivity(@NonNull final Activity activity) {
        super.onAttachedToActivity(activity);

        // Initialize plugin views and make UI changes
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logFormatted(TAG, "onAttachedToActivity: mMusicPlayerView.initialized=%b", (mMusicPlayerView != null));
                MusicPlayerDao.getInstance().init(MusicPlayerPlugin.this.getContext());
                MusicPlayerDao.getInstance().initDbHelper(MusicPlayerPlugin.this.getContext());
                if (mContainer == null){
                    mContainer = new FrameLayout(mContext.getApplicationContext());
                }

                // Only the first attach, or the first after onDestroy, creates a view; otherwise
                // the existing one is reused.
                if (mMusicPlayerView == null) {
                    mMusicPlayerView = new MusicPlayerMainView(activity);
                }
                // A reused view may still have a parent from a previous attach, and adding a view
                // that has a parent throws IllegalStateException, so it is detached first.
                if (mMusicPlayerView.getParent() != null) {
                    ((ViewGroup) mMusicPlayerView.getParent()).removeView(mMusicPlayerView);
                }
                mContainer.addView(mMusicPlayerView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // The container, not the player view, becomes the slider child's view.
                mAnimatedChildWithView.setView(mContainer);
            }
        });
    }

    @Override
    public void onExpand(@Nullable final SliderChild child) {
        // Without the permission, expanding only starts the permission request; the view is not
        // reset and super.onExpand is not called.
        if (!PermissionChecker.getInstance().isGranted(PermissionsGroup.READ_EXTERNAL_STORAGE)) {
            PermissionChecker.getInstance().requestPermissions(PermissionRequestReason.USE_FEATURE, PermissionsGroup.READ_EXTERNAL_STORAGE);
        } else {
            if (mMusicPlayerView != null){
                // Reset before expanding so the player opens in its initial state.
                mMusicPlayerView.resetView();
            }
            super.onExpand(child);
        }
    }

    @NonNull
    @Override
    public Drawable getDefaultSettingsIcon() {
        return PreloadedDrawables.getDrawable(getContext().getResources().getString(R.string.drawable_music_plugin_icon));
    }

    @Override
    public void update(final int screen, final boolean isUserAction) {
    }

    @Override
    public boolean isVisibleInSettingsByDefault() {
        return true;
    }

    @Override
    public INotification getNotification(final int screen) {
        return null;
    }

    @Override
    protected void attachReader(@NonNull final View readerRootView) {

    }

    @Override
    protected void detachReader() {

    }

    @Override
    public String getDescription() {
        return null;
    }



    @Override
    public int getScreenCount(final LockerActivity.PluginViewType type) {
        return 1;
    }

    @Override
    public String getScreenInfo(final int screen) {
        return null;
    }

    @Override
    public Intent getSettingsIntent() {
        return null;
    }

    @Override
    public String getName() {
        return getContext().getResources().getString(R.string.music_player_label);
    }

    @Override
    public String getScreenDescription(final int screen) {
        return null;
    }

    private void headphonesPluggedIn() {
        // The plugin is enabled automatically unless isUserDisabled reports true, in which case
        // nothing changes and the activity is not refreshed.
        if (!isEnabled()) {
            if (isUserDisabled()) {
                return;
            }
            PluginSettings.setPluginEnabled(getContext(), this, true, false);
            // Records that this enable came from the headphones, so headphonesPluggedOut may undo
            // it.
            pluginSetWithEarphones = true;
        }
        isStarterShownFirst = true;
        LockerActivity activity = LockerActivity.getCurrentActivity();
        if (activity != null) {
            // Reapplies plugins in the visible activity; when none is current, the change shows up
            // on the next setPlugins call elsewhere.
            activity.setPlugins();
        }
    }

    private void headphonesPluggedOut() {
        // The toggle runs only when the player is playing, because toggling a paused player would
        // start it.
        if(MusicPlayer.getInstance().getPlayingState() == MusicPlayer.PlayingState.Playing){
            MusicPlayer.getInstance().togglePlayPause();
        }
        // Only an enable made by headphonesPluggedIn is reverted; a plugin the user enabled stays
        // enabled.
        if (pluginSetWithEarphones) {
            PluginSettings.setPluginEnabled(getContext(), this, false, false);
            pluginSetWithEarphones = false;
        }
        isStarterShownFirst = false;
        LockerActivity activity = LockerActivity.getCurrentActivity();
        if (activity != null) {
            activity.setPlugins();
        }

    }

    public boolean isStarterShownFirst() {
        return isStarterShownFirst;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean setEnabled(final boolean enabled) {
        if (!enabled) {
            // Disabling shuts the player down unless it is already stopped; enabling leaves
            // playback alone.
            if (MusicPlayer.getInstance().getPlayingState() != MusicPlayer.PlayingState.Stopped) {
                MusicPlayer.getInstance().shutdown();
            }
        }
        return super.setEnabled(enabled);
    }

    /**
     * Reads a boolean preference keyed per plugin package; a missing value defaults to false.
     */
    private boolean isUserDisabled() {
        return PluginSettings.getSharedPreferences(getContext()).getBoolean(
                PluginKeys.getPluginUserEnabledKeyByPackage(this), false);
    }

    @Override
    public void unlock(final int screen) {
        // Delegates to the two-argument unlock with a null second argument.
        unlock(screen, null);
    }

    @Override
    public void onDestroy(final Activity activity) {
        // The container is emptied but kept for the next attach. The view reference and the slider
        // child's view are cleared so that a new player view is built then.
        mContainer.removeAllViews();
        if (mMusicPlayerView != null) {
            mMusicPlayerView = null;
            mAnimatedChildWithView.setView(null);
        }
        super.onDestroy(activity);
    }

    @Override
    public boolean handleBackButton() {
        // False when there is no player view; otherwise the view decides.
        return (mMusicPlayerView != null) && mMusicPlayerView.handleBackButton();
    }

    public class HeadphonePlugReceiver extends BroadcastReceiver {
        private final String       TAG = getClass().getSimpleName();

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // Android sends 0 for unplugged and 1 for plugged. A missing extra reads as -1 and
                // falls to the default, which ignores it.
                final int i = intent.getIntExtra("state", -1);
                switch (i) {
                    case 0:
                        Logger.i(TAG, "Headset is unplugged");
                        headphonesPluggedOut();
                        break;
                    case 1:
                        Logger.i(TAG, "Headset is plugged");
                        headphonesPluggedIn();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onInterstitialStateChange(@NonNull final AdWrapper adWrapper, @NonNull final AdWrapper.IInterstitialsStateListener.AdState adState) {
        super.onInterstitialStateChange(adWrapper, adState);
        final AdWrapper.IInterstitialsStateListener.AdState state = adState;

        switch (state) {
            case STARTED:
                // Any earlier timeout is cancelled first, so at most one is queued for each
                // loading start.
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                int timeoutSeconds = adWrapper.getLoadingTimeoutSeconds();
                mRemoveLoadingAnimationTask.setTimeoutSeconds(timeoutSeconds);
                // Fires 100 ms after the ad's loading timeout: 5 seconds gives 5 * 1000 + 100 =
                // 5100 ms. The long multiplication keeps large values from overflowing an int.
                mHandler.postDelayed(mRemoveLoadingAnimationTask, (timeoutSeconds * 1000L) + 100L);
                // falls through
            case ABOUT_TO_SHOW:
                // With the animation disabled, any existing overlay is destroyed. Otherwise one is
                // created in the container if absent and then resumed, so ABOUT_TO_SHOW after
                // STARTED reuses the same overlay.
                if (!adWrapper.isLoadingAnimationEnabled()) {
                    if (mInterstitialLoadingView != null) {
                        destroyInterstitialLoadingView(mContainer, mInterstitialLoadingView);
                        mInterstitialLoadingView = null;
                    }
                } else {
                    if (mInterstitialLoadingView == null) {
                        mInterstitialLoadingView = initInterstitialLoadingView(mContainer);
                    }

                    resumeInterstitialLoadingView(mInterstitialLoadingView);
                }
                break;

            case SHOWN:
            case FAILED:
                // Loading has ended, so the timeout is cancelled and the overlay is removed 300 ms
                // later. The null check runs at that time, because another path may have removed
                // it already.
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialLoadingView != null) {
                            destroyInterstitialLoadingView(mContainer, mInterstitialLoadingView);
                            mInterstitialLoadingView = null;
                        }
                    }
                }, 300);
                break;
        }
    }

    @Override
    protected void cancelLoadingAd(final String errorDescription, final AbstractPlugin.CancelReason reason) {
        super.cancelLoadingAd(errorDescription, reason);
        // Cancelling the ad also drops the pending timeout, so TIMEOUT is not reported after
        // another cancel reason.
        mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
    }

    @Override
    public void onCollapse(@Nullable final SliderChild child) {
        super.onCollapse(child);
        LockerActivity activity = LockerActivity.getCurrentActivity();
        // A paused current activity is reported as ACTIVITY_PAUSE; a null or running activity
        // counts as STARTER_CLOSED.
        if (activity != null && activity.isPaused()) {
            cancelLoadingAd("Activity closed", AbstractPlugin.CancelReason.ACTIVITY_PAUSE);
        } else {
            cancelLoadingAd("Starter closed", AbstractPlugin.CancelReason.STARTER_CLOSED);
        }
    }

    /**
     * Removes Loading view for interstitial
     */
    private class RemoveLoadingAnimationTask implements Runnable {

        /**
         * Used only to build the cancel description in run.
         */
        int timeoutSeconds;

        public void setTimeoutSeconds(final int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        @Override
        public void run() {
            // Removes the overlay straight from the container rather than through
            // destroyInterstitialLoadingView, then reports TIMEOUT with the timeout in
            // milliseconds as the description: 5 seconds gives "5000".
            if (mContainer != null && mInterstitialLoadingView != null) {
                mContainer.removeView(mInterstitialLoadingView);
                mInterstitialLoadingView = null;
            }
            String desc = Long.toString(timeoutSeconds * 1000L);
            cancelLoadingAd(desc, AbstractPlugin.CancelReason.TIMEOUT);
        }
    }
}
