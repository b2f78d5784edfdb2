/*
 * Forwards system notification-listener callbacks as Messages to a Handler supplied by an
 * in-process client. The message codes are 0 for a posted notification, 1 for a removed one, 3 for
 * a ranking update and 5 for the connection. A client that binds with the app's own action gets a
 * LocalBinder, reaches the service through it, and then calls setEventHandler.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.KeepClass;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

        /**
         * Stays null until setEventHandler is called, and every callback checks it, so events that
         * arrive before a client attaches are dropped, not queued.
         */
        private Handler eventHandler;

        @Override
        public void onListenerConnected() {
            if (eventHandler != null) {
                // An empty message with what 5 carries no object, only the fact that the listener
                // connected.
                eventHandler.sendEmptyMessage(5);
            }
        }

        @Override
        public void onNotificationRankingUpdate(RankingMap rankingMap) {
            if (eventHandler != null) {
                // Message.obtain takes a pooled message whose obj is the RankingMap, and
                // sendToTarget delivers it on the Handler's own thread.
                Message.obtain(eventHandler, 3, rankingMap).sendToTarget();
            }
        }

        @Override
        public void onNotificationPosted(StatusBarNotification sbn) {
            if (eventHandler != null) {
                Message.obtain(eventHandler, 0, sbn).sendToTarget();
            }
        }

        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
            if (eventHandler != null) {
                Message.obtain(eventHandler, 1, sbn).sendToTarget();
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Local clients bind with the app's own action; everything else goes to the system listener binding
            return getString(R.string.action_bind).equals(intent.getAction()) ? new LocalBinder() : super.onBind(intent);
        }

        public void setEventHandler(Handler eventHandler) {
            this.eventHandler = eventHandler;
        }

        /**
         * getService hands back the service object itself, so this binder is only useful to
         * clients in the same process.
         */
        public final class LocalBinder extends Binder implements KeepClass {
            public NotificationService getService() {
                return NotificationService.this;
            }
        }
}
