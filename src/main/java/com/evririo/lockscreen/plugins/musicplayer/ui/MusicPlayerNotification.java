/*
 * Builds and updates one ongoing media notification, under a fixed id, from a RemoteViews layout
 * with play, pause, previous, next, stop and open buttons. Each button sends a broadcast with its
 * own action to MusicPlayerBroadcastReceiver. buildNotification must run before
 * updateNotification, because it creates the RemoteViews and the builder that updates reuse. Each
 * update posts at once with a placeholder image or a cached bitmap. If no bitmap is cached, it
 * loads the track image asynchronously, crops it to a circle, caches it, and posts again only if
 * that track is still current. The notification can be cancelled through an instance or through
 * the static helper, and is recognised by its id.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.widget.RemoteViews;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginNotificationContext;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayerBroadcastReceiver;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.BitmapCache;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearchCache;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearcher;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.utils.Logger;

public class MusicPlayerNotification {

    private static final String TAG = MusicPlayerNotification.class.getSimpleName();
    /**
     * Every post, cancel and active check uses this id, so there is only ever one notification
     * from this class.
     */
    private static final int NOTIFICATION_ID = 100;

    private final Context context;
    /**
     * Both fields are null until buildNotification runs, and every update after that mutates and
     * re-posts the same objects.
     */
    private Notification.Builder builder;
    private RemoteViews remoteViews;
    private final NotificationManager mNotificationManager;
    /**
     * Volatile because the image callback reads it, possibly on another thread, to drop images for
     * tracks that are no longer current.
     */
    private volatile TrackItem currentTrack;

    public MusicPlayerNotification(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public void buildNotification() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_player_notification);

        // All PendingIntents use request code 0 and flags 0; they stay distinct only because each
        // Intent carries a different action.
        Intent playIntent = new Intent(context, MusicPlayerBroadcastReceiver.class);
        playIntent.setAction("com.evririo.lockscreen.plugins.musicplayer.notification.action.play");
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.music_player_notification_play, playPendingIntent);

        Intent mainIntent = new Intent(context, MusicPlayerBroadcastReceiver.class);
        mainIntent.setAction("com.evririo.lockscreen.plugins.musicplayer.notification.action.main");
        PendingIntent mainPendingIntent = PendingIntent.getBroadcast(context, 0, mainIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.music_player_notification_container, mainPendingIntent);

        Intent pauseIntent = new Intent(context, MusicPlayerBroadcastReceiver.class);
        pauseIntent.setAction("com.evririo.lockscreen.plugins.musicplayer.notification.action.pause");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 0, pauseIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.music_player_notification_play, pausePendingIntent);

        Intent prevIntent = new Intent(context, MusicPlayerBroadcastReceiver.class);
        prevIntent.setAction("com.evririo.lockscreen.plugins.musicplayer.notification.action.prev");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, 0);

        Intent nextIntent = new Intent(context, MusicPlayerBroadcastReceiver.class);
        nextIntent.setAction("com.evririo.lockscreen.plugins.musicplayer.notification.action.next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);

        Intent stopIntent = new Intent(context, MusicPlayerBroadcastReceiver.class);
        stopIntent.setAction("com.evririo.lockscreen.plugins.musicplayer.notification.action.stop");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.music_player_notification_prev, prevPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.music_player_notification_next, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.music_player_notification_stop, stopPendingIntent);


        // Above N_MR1, that is API 26 and later, a builder needs a channel id, and
        // isNotificationActive checks against the same string. Older versions use setPriority
        // instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // constructed only for its side effects
            new PluginNotificationContext(context);
            builder = new Notification.Builder(context, "4d3eaf36-11fe-46b6-b1f9-cba279799932");
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        // Set here as a default; updateNotification overrides it on every call according to the
        // playing state.
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.music_player_play_s);
    }

    /**
     * The first update posts synchronously with either the cached bitmap or the default album
     * drawable. A cache miss then triggers a second post from the load callback.
     */
    public void updateNotification(final TrackItem track, final MusicPlayer.PlayingState playing) {
        currentTrack = track;
        remoteViews.setTextViewText(R.id.music_player_notification_track_name, track.getTitle());
        remoteViews.setTextViewText(R.id.music_player_notification_artist_name, track.getArtist());
        // Only the Playing state keeps the notification ongoing; any other state makes it
        // dismissible and shows the play icon.
        if (playing == MusicPlayer.PlayingState.Playing) {
            remoteViews.setImageViewResource(R.id.music_player_notification_play, R.drawable.music_player_notification_pause_selector);
            builder.setOngoing(true);
        } else {
            remoteViews.setImageViewResource(R.id.music_player_notification_play, R.drawable.music_player_notification_play_selector);
            builder.setOngoing(false);
        }

        // Resets to the placeholder first, so the previous track's image is not shown when no
        // cached bitmap exists.
        remoteViews.setImageViewResource(R.id.music_player_notification_track_image, R.drawable.music_player_album);
        String artistName = track.getArtistName();
        // The key is the album-type key for the artist name plus the suffix "notification". The
        // cropped circular version is therefore cached under its own key, separate from the
        // unsuffixed one.
        final String key = ImageSearcher.cacheKey(ImageSearcher.Type.Album, artistName) + "notification";
        Bitmap bm = BitmapCache.getBitmap(key);
        if  (bm != null) {
            remoteViews.setImageViewBitmap(R.id.music_player_notification_track_image, bm);
        } else {
            track.loadImage(new ImageSearchCache.SearchListener() {
                @Override
                public void onComplete(Bitmap bmp) {
                    if (bmp != null) {
                        try {
                            Bitmap image = toCircle(bmp);
                            // Cached before the staleness check, so a stale result still saves
                            // work when that artist comes up again.
                            BitmapCache.putBitmap(key, image);
                            // Compares by reference against the latest track, so an image for a
                            // track that was already replaced is never posted.
                            if (track != currentTrack) {
                                return;
                            }
                            remoteViews.setImageViewBitmap(R.id.music_player_notification_track_image, image);
                            builder.setContent(remoteViews);
                            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
                        } catch (Exception e) {
                            // Failures in cropping or posting are only logged; the notification
                            // keeps the placeholder.
                            Logger.e(TAG, "showNotification getImageAsync", e);
                        }
                    }
                }
            });
        }

        builder.setContent(remoteViews);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Makes an ARGB_8888 bitmap of the same size as the source and draws an opaque oval in the
     * square from (0,0) whose side is the source height. SRC_IN then keeps source pixels only
     * where the oval was drawn. For example, a 200x100 input gives a 200x100 output with a circle
     * of diameter 100 on the left and transparent pixels elsewhere.
     */
    private Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getHeight(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so everything outside the oval stays
        // transparent after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of the oval matters under SRC_IN; its color never shows.
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public void remove() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * getActiveNotifications needs API 23, hence the annotation. The method returns true for a
     * notification with this id, and on API 26 and later it also needs a channel id that matches
     * while ignoring case.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isNotificationActive() {
        boolean result = false;
        StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
        for (int i = 0; notifications != null && i < notifications.length; i++) {
            Notification notification = notifications[i].getNotification();
            if (notifications[i].getId() == NOTIFICATION_ID) {
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)) {
                    if ("4d3eaf36-11fe-46b6-b1f9-cba279799932".equalsIgnoreCase(notification.getChannelId()))
                        return true;
                } else {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Cancels by the fixed id without needing an instance or a prior buildNotification.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
