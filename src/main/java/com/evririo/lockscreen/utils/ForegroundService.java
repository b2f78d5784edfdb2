/*
 * Keeps this service in the foreground while bound clients have registered at least one
 * notification builder. Clients bind through bindToService with a ForegroundServiceConnection,
 * which hands them the binder as a ForegroundController. Each add or remove on that controller
 * changes the shared builder set and then re-evaluates the foreground state.
 * createNotificationBuilder gives callers a builder that already has a title, an icon and, on
 * newer versions, a channel. Once the set is empty, the service leaves the foreground.
 */
package com.evririo.lockscreen.utils;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginNotificationContext;

import java.util.HashSet;
import java.util.Set;

public class ForegroundService extends Service {

    /**
     * Builders registered by bound clients. Because this is a set, adding a builder that is
     * already held changes nothing, and removing one that is absent does nothing.
     */
    private final Set<Notification.Builder> notificationBuilders = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return createBinder(intent);
    }

    @NonNull
    public static Notification.Builder createNotificationBuilder(@NonNull Context context) {
        final Notification.Builder builder;
        // Above N_MR1 the builder is tied to the app's notification channel id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String id = new PluginNotificationContext(context.getApplicationContext()).getAppChannel().getId();
            builder = new Notification.Builder(context, id);
        } else {
            builder = new Notification.Builder(context);
        }
        // Every version needs the title and small icon: the system refuses a foreground
        // notification without a small icon.
        return builder.setContentTitle(context.getString(R.string.foreground_service_app_is_initializing,
                        context.getString(R.string.app_name_to_change))
                )
                .setSmallIcon(R.drawable.app_icon_white);
    }

    public static void bindToService(@NonNull final Context context,
                                     @NonNull final ForegroundServiceConnection connection) {
        // BIND_AUTO_CREATE creates the service if it is not running, so the connection's
        // onConnected fires once the bind completes.
        context.bindService(new Intent(context, ForegroundService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The intent is ignored. Every binder works on this service's one builder set.
     */
    public ForegroundBinder createBinder(Intent intent) {
        return new ForegroundBinder();
    }


    /**
     * With no builders it leaves the foreground and removes the notification (true). Otherwise it
     * shows whichever builder the HashSet iterator yields first, which has no defined order. The
     * fixed id makes repeated calls replace one notification instead of posting more.
     */
    private void updateForeground() {
        if (notificationBuilders.isEmpty()) {
            stopForeground(true);
        } else {
            startForeground(20190305, notificationBuilders.iterator().next().build());
        }
    }

    /**
     * The binder itself is the controller, so a client can use it directly by casting, with no
     * further interface.
     */
    private class ForegroundBinder extends Binder implements ForegroundController {
        @Override
        public void addNotification(@NonNull Notification.Builder builder) {
            notificationBuilders.add(builder);
            updateForeground();
        }

        @Override
        public void removeNotification(@NonNull Notification.Builder builder) {
            notificationBuilders.remove(builder);
            updateForeground();
        }
    }

    public interface ForegroundController {
        void addNotification(@NonNull Notification.Builder builder);

        void removeNotification(@NonNull Notification.Builder builder);
    }



    public abstract static class ForegroundServiceConnection implements ServiceConnection {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds for the ForegroundBinder that onBind returns.
            onConnected(name, (ForegroundController) service);
        }

        public abstract void onConnected(@NonNull ComponentName name,
                                         @NonNull ForegroundController controller);
    }

}
