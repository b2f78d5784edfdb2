/*
 * Wraps a context and, when constructed, registers two low-importance notification channels: one
 * for music and one for the app. Both are visible on the lock screen, show no badge and use white
 * lights. The NotificationManager is fetched lazily from the wrapped context and cached. Only the
 * app channel is exposed afterward.
 */
package com.evririo.lockscreen.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.evririo.lockscreen.go.R;

/**
 * NotificationChannel exists only from Android O, so this class must not be created on older
 * versions.
 */
@RequiresApi(Build.VERSION_CODES.O)
public class PluginNotificationContext extends ContextWrapper {
    private NotificationManager mNotificationManager;
    /**
     * Fixed channel IDs must stay stable, because the system identifies a channel by its ID across
     * launches.
     */
    public static final String MUSIC_CHAN_ID = "4d3eaf36-11fe-46b6-b1f9-cba279799932";
    public static final String APP_CHAN_ID = "11aa78ec-fc80-11e7-8450-fea9aa178066";
    private Context mContext;

    public PluginNotificationContext(Context context) {
        super(context);
        // Must be assigned before createNotificationChannels, since getNotificationManager reads
        // mContext.
        mContext = context;
        createNotificationChannels(context);
    }

    /**
     * The channel names come from the given context's string resources, so they follow its locale.
     */
    public void createNotificationChannels(Context app) {
        musicChannel =
                new NotificationChannel(MUSIC_CHAN_ID, app.getString(R.string.music_player_label), NotificationManager.IMPORTANCE_LOW);
        musicChannel.enableLights(true);
        musicChannel.setLightColor(Color.WHITE);
        musicChannel.setShowBadge(false);
        musicChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(musicChannel);

        appChannel =
                new NotificationChannel(APP_CHAN_ID, app.getString(R.string.application_name), NotificationManager.IMPORTANCE_LOW);
        appChannel.enableLights(true);
        appChannel.setLightColor(Color.WHITE);
        appChannel.setShowBadge(false);
        appChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(appChannel);
    }

    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            // The service is looked up on the first call only and cached for later calls.
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    private NotificationChannel musicChannel;
    private NotificationChannel appChannel;

    public NotificationChannel getAppChannel() {
        return appChannel;
    }

}
