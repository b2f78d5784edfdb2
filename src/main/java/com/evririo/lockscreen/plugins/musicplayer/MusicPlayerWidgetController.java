/*
 * Keeps the lock screen player widget and the player notification in step with MusicPlayer's
 * current track and playing state. refresh shows nothing until playback has been Playing at least
 * once, and removeWidgets clears that latch along with both displays. The widget appears only
 * while a WidgetManager is attached, held weakly, and the user has not dismissed it. A refresh
 * marked as a user touch brings a dismissed widget back. refresh and removeWidgets synchronize on
 * the controller.
 */
package com.evririo.lockscreen.plugins.musicplayer;

import android.os.Build;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerNotification;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.evririo.lockscreen.widgets.MusicPlayerWidget;
import com.evririo.lockscreen.widgets.WidgetManager;

import java.lang.ref.WeakReference;

/**
 * Shows the music player widget and notification for the current track.
 */

public class MusicPlayerWidgetController {

    private MusicPlayerNotification notification;
    private MusicPlayerWidget widget;
    private MusicPlayer mMusicPlayer;
    private Resource<Boolean> widgetEnabledPref;
    /**
     * Set when the user dismisses the widget; it blocks re-display until a refresh with
     * touchedByUser.
     */
    private boolean widgetDismissed = false;
    /**
     * Held weakly so the controller never keeps a manager alive; empty until a manager is
     * attached.
     */
    private WeakReference<WidgetManager> widgetManagerRef = new WeakReference<>(null);
    /**
     * Latched on the first Playing state and cleared only by removeWidgets, so the displays stay
     * up once playback has paused or stopped.
     */
    private boolean wasPlaying = false;

    public MusicPlayerWidgetController(MusicPlayer mMusicPlayer) {
        this.mMusicPlayer = mMusicPlayer;
    }

    /**
     * A track loaded but never played leaves wasPlaying false, so the displays are removed. Once
     * it has played, pausing keeps them and updates them with the paused state.
     */
    synchronized void refresh(boolean touchedByUser) {
        TrackItem track = mMusicPlayer.getCurrentTrack();
        MusicPlayer.PlayingState state = mMusicPlayer.getPlayingState();
        if (state == MusicPlayer.PlayingState.Playing) {
            wasPlaying = true;
        }
        if (!wasPlaying || track == null) {
            removeWidgets();
            return;
        }
        if (touchedByUser) {
            widgetDismissed = false;
        }
        WidgetManager widgeManager = widgetManagerRef.get(); // can be null
        if (widgeManager != null && !widgetDismissed) {
            // Created once and reused until removeWidgets or a dismissal clears it; the player
            // receives the widget's callbacks.
            if (widget == null) {
                widget = new MusicPlayerWidget(mMusicPlayer.getContext(), 0, this);
                widget.setCallback(mMusicPlayer);
            }
            widget.setState(track, state);
            widgeManager.displayPlayerWidget(widget);
        }

        // Built once and reused until removeWidgets drops it.
        if (notification == null) {
            notification = new MusicPlayerNotification(mMusicPlayer.getContext());
            notification.buildNotification();
        }
        // Keep the notification visible, update data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, a paused or stopped state updates the notification only
            // while it is still active. On older versions, every state except Stopped updates it.
            if (notification.isNotificationActive() || state == MusicPlayer.PlayingState.Playing) {
                notification.updateNotification(track, state);
            }
        } else if (state != MusicPlayer.PlayingState.Stopped) {
            notification.updateNotification(track, state);
        }
    }

    /**
     * Keeps the manager reference but resets wasPlaying, so the next refresh shows nothing until
     * the player is Playing again.
     */
    synchronized void removeWidgets() { // called outside
        if (notification != null) {
            notification.remove();
            notification = null;
        }
        WidgetManager widgetManager = widgetManagerRef.get();
        if (widgetManager != null) {
            widgetManager.removePlayerWidget();
        }
        widget = null;
        wasPlaying = false;
    }

    public void attachWidgetManager(final WidgetManager widgetManager) {
        if (widgetEnabledPref == null) {
            // The preference is created once, from the first manager's application context.
            widgetEnabledPref = PreferenceFactory.booleanPreferenceFromRes(widgetManager.getContext().getApplicationContext(), R.string.music_player_widget_enabled_key, R.bool.music_player_widget_enabled, DebouncedQueues.provisionedFilter);
        }
        // Stored only when the preference is on and the manager is new. Attaching the same manager
        // again does not refresh, and with the preference off no manager is kept, so no widget
        // ever shows.
        if (widgetEnabledPref.get() && widgetManagerRef.get() != widgetManager) {
            widgetManagerRef = new WeakReference<>(widgetManager);
            refresh(false);
        }
    }

    public void detachWidgetManager() {
        WidgetManager widgetManager = widgetManagerRef.get();
        if (widgetManager != null) {
            widgetManager.removePlayerWidget();
            // With no manager, refresh skips the widget but still updates the notification.
            widgetManagerRef = new WeakReference<WidgetManager>(null);
        }

        // A null preference means no manager was ever attached, so the refresh still runs and
        // updates the notification.
        if (widgetEnabledPref == null || widgetEnabledPref.get()) {
            refresh(false);
        }
    }

    public void onWidgetDismissed(MusicPlayerWidget widget) {
        WidgetManager widgetManager = widgetManagerRef.get();
        if (widgetManager != null) {
            widgetManager.removePlayerWidget();
        }
        this.widget = null;
        // The notification is left alone; only the widget stays hidden until a user-touched
        // refresh.
        widgetDismissed = true;
    }
}
