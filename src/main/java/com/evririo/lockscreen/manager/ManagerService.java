/*
 * Hosts a SystemEventsManager inside a started, sticky service and exposes it to clients in the
 * same process through a local Binder. Callers can start it plainly, start it with the
 * foreground-start API on Android O and later, or bind to it, which first starts it. Android runs
 * onCreate before onBind, so the manager exists before any binder call reaches it. Each start
 * briefly enters the foreground and then leaves it.
 */
package com.evririo.lockscreen.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.ForegroundService;
import com.evririo.lockscreen.utils.Logger;

public class ManagerService extends Service {

    private static final String TAG = ManagerService.class.getSimpleName();

    /**
     * Created in onCreate and used only through ManagerBinder, whose methods assume it is already
     * set.
     */
    private SystemEventsManager eventsManager;

    /**
     * The same binder instance is returned to every client that binds.
     */
    private final ManagerBinder binder = new ManagerBinder();

    public static void startPlain(@NonNull Context context) {
        Logger.log(TAG, "startHighkey");
        Intent service = new Intent(context, ManagerService.class);
        context.startService(service);
    }

    /**
     * Starting before binding keeps the service running as a started service after clients unbind.
     * BIND_AUTO_CREATE creates it if the start has not run yet.
     */
    public static void bind(@NonNull Context context, @NonNull ServiceConnection connection) {
        Logger.log(TAG, "startLowkey");
        startCompat(context);
        Intent service = new Intent(context, ManagerService.class);
        context.bindService(service, connection, Context.BIND_IMPORTANT |
                Context.BIND_AUTO_CREATE);
    }

    /**
     * On O and later a start must go through startForegroundService. That call obliges the service
     * to call startForeground soon after, which onStartCommand does.
     */
    public static void startCompat(@NonNull Context context) {
        Logger.log(TAG, "startLoud");
        Intent service = new Intent(context, ManagerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        eventsManager = new SystemEventsManager(getApplicationContext());
        Logger.log(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand: intent=%s", intent);
        // Entering the foreground meets the startForegroundService contract. The notification is
        // removed right away, so the service keeps running as a plain started service.
        startForeground(20191015, ForegroundService.createNotificationBuilder(getApplicationContext()).build());
        stopForeground(true);
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

     /**
      * A local binder that clients cast to this type directly, so it works only inside the same
      * process. The private constructor leaves the service's field as the only instance.
      */
     public class ManagerBinder extends Binder {
        private ManagerBinder() {
        }

        public void registerSystemEvents(boolean register) {
            eventsManager.registerSystemEvents(register);
        }

        public void setReenableKeyguard(boolean enable) {
            eventsManager.setReenableKeyguard(enable);
        }
    }

}
