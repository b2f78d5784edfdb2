/*
 * Forwards media-key broadcasts and notification actions to the MusicPlayer singleton, doing
 * nothing until its service is bound. Key events act only on ACTION_DOWN. Play, pause and
 * play/pause all toggle, next and previous skip, and the headset hook counts clicks: one press
 * toggles after 250 ms and two presses skip ahead. Notification actions map to previous, toggle,
 * next, shutdown, or opening LockerActivity.
 */
package com.evririo.lockscreen.plugins.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.utils.Logger;

/**
 * Handles media button events
 *
 */

public class MusicPlayerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = MusicPlayerBroadcastReceiver.class.getSimpleName();
    /**
     * Press count for the double-click window; it lives on this receiver object.
     */
    int clickCount = 0;


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive() - intent = " + intent);

        final MusicPlayer player = MusicPlayer.getInstance();

        // Before binding, broadcasts are dropped rather than queued.
        if (!player.isInitialized()) {
            return;
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // The play and pause keys both toggle, so a pause key while paused resumes playback.
            if (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                player.togglePlayPause();
                Logger.d(TAG, "KEYCODE_MEDIA_PLAY called from BroadcastReceiver");
            } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                player.togglePlayPause();
                Logger.d(TAG, "KEYCODE_MEDIA_PLAY_PAUSE called from BroadcastReceiver");
            } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                player.togglePlayPause();
                Logger.d(TAG, "KEYCODE_MEDIA_PAUSE called from BroadcastReceiver");
            } else if (KeyEvent.KEYCODE_MEDIA_NEXT == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                player.next();
                Logger.d(TAG, "KEYCODE_MEDIA_NEXT called from BroadcastReceiver");
            } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                player.previous();
                Logger.d(TAG, "KEYCODE_MEDIA_PREVIOUS called from BroadcastReceiver");
            } else if (KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                clickCount++;
                // Uses the looper of the thread running onReceive.
                final Handler handler = new Handler();
                Runnable pendingClick = new Runnable() {
                    @Override
                    public void run() {
                        if (clickCount == 1) {
                            clickCount = 0;
                            player.togglePlayPause();
                        }
                    }
                };

                // Example: the first press sets the count to 1 and posts the check. A second press
                // makes it 2, skips to the next track and resets it to 0, so the check at 250 ms
                // does nothing.
                if (clickCount == 1) { // Single click
                    handler.postDelayed(pendingClick, 250);
                } else if (clickCount == 2) {   // Double click
                    player.next();
                    clickCount = 0;
                }

            }
        } else if (intent.getAction().equals("com.evririo.lockscreen.plugins.musicplayer.notification.action.prev")) {
            player.previous();
        } else if (intent.getAction().equals("com.evririo.lockscreen.plugins.musicplayer.notification.action.play")) {
            player.togglePlayPause();
        } else if (intent.getAction().equals("com.evririo.lockscreen.plugins.musicplayer.notification.action.pause")) {
            player.togglePlayPause();
        } else if (intent.getAction().equals("com.evririo.lockscreen.plugins.musicplayer.notification.action.next")) {
            player.next();
        } else if (intent.getAction().equals("com.evririo.lockscreen.plugins.musicplayer.notification.action.stop")) {
            player.shutdown();
        } else if (intent.getAction().equals("com.evririo.lockscreen.plugins.musicplayer.notification.action.main")) {
            //Open the locker activity
            Intent intent2 = new Intent(context, LockerActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context. The extra marks
            // the start as coming from the notification, and closing the system dialogs collapses
            // the notification shade.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.putExtra("start_from_notification", true);
            context.startActivity(intent2);
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

    }


}
