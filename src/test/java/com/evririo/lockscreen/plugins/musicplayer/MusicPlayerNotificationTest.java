package com.evririo.lockscreen.plugins.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer.PlayingState;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * While music plays, the player's notification is up; its buttons and the media buttons reach the
 * player through its broadcast receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerNotificationTest {

    private static final String ACTION = "com.evririo.lockscreen.plugins.musicplayer.notification.action.";

    @Test
    public void notificationAndMediaButtonsControlThePlayer() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        final TestMediaStore media = TestMediaStore.install();
        for (int id = 1; id <= 3; id++) {
            media.addTrack(id);
        }
        TestMediaStore.openLockScreen();
        final MusicPlayer player = MusicPlayer.getInstance();
        final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        player.playList(MusicPlayerDao.getInstance().getAllTracks(), 0);
        TestMediaStore.idle(500);
        Notification shown = notifications.getNotification(100);
        assertTrue("ongoing while playing", (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        button(app, "pause");
        assertEquals(PlayingState.Paused, player.getPlayingState());
        shown = notifications.getNotification(100);
        assertEquals("dismissable when paused", 0, shown.flags & Notification.FLAG_ONGOING_EVENT);

        button(app, "next");
        assertEquals(2, player.getCurrentTrack().getId());
        mediaKey(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayingState.Playing, player.getPlayingState());
        mediaKey(app, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, player.getCurrentTrack().getId());

        button(app, "main");
        final Intent locker = shadowOf(app).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), locker.getComponent().getClassName());
        assertTrue(locker.getBooleanExtra("start_from_notification", false));

        button(app, "stop");
        assertEquals(PlayingState.Stopped, player.getPlayingState());
        assertNull("gone once stopped", notifications.getNotification(100));
    }

    private static void button(android.app.Application app, String action) {
        app.sendBroadcast(new Intent(app, MusicPlayerBroadcastReceiver.class).setAction(ACTION + action));
        TestMediaStore.idle(500);
    }

    /** One press of a media button: the system sends its down and its up event. */
    private static void mediaKey(android.app.Application app, int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MusicPlayerBroadcastReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        TestMediaStore.idle(500);
    }
}
