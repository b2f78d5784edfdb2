/*
 * Background service that turns notification actions delivered as Intents into calls on a
 * NotificationsManager, and offers static entry points that build and enqueue those Intents. The
 * manager, the shared InterstitialManager, an activity-lifecycle tracker and a screen-event
 * receiver live in a process-wide ServiceHolder created on the first onCreate, so their state
 * outlives individual service instances. Four user actions run at once inside onStartCommand, and
 * the rest go through the job queue. The interstitial methods return false until some service
 * instance has created the holder.
 */
package com.evririo.lockscreen.mznotifications;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.SafeJobIntentService;

import com.evririo.lockscreen.mznotifications.interstitials.InterstitialAdHolder;
import com.evririo.lockscreen.mznotifications.interstitials.InterstitialManager;
import com.evririo.lockscreen.utils.Logger;

public class NotificationsService extends SafeJobIntentService {

    /**
     * Points at the process-wide holder; it is set in onCreate before any command is handled.
     */
    private ServiceHolder holder;

    /**
     * Assigned by the ServiceHolder constructor. This static field keeps the manager reachable,
     * because the activity tracker holds it only weakly.
     */
    private static InterstitialManager sInterstitialManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("MzSdk:NoticeService", "onCreate() called");
        Logger.i("MzSdk:NoticeService", "Notification service created");
        holder = ServiceHolder.getInstance(this);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts a sticky service; that case returns
        // START_NOT_STICKY and runs nothing.
        final String action = intent != null ? intent.getAction() : null;
        Logger.d("MzSdk:NoticeService", "onStartCommand: action=" + action);

        int result;
        if (action == null) {
            result = START_NOT_STICKY;
        } else if (action.equals("com.evririo.magazinesdk.notification.service.ACTION_OPEN_NOTIFICATION")
                || action.equals("com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_DISMISSED")
                || action.equals("com.evririo.magazinesdk.notification.service.ACTION_SNOOZE_NOTIFICATION")
                || action.equals("com.evririo.magazinesdk.notification.service.ACTION_SHARE_NOTIFICATION")) {
            // These actions are handled directly instead of being enqueued
            onHandleWork(intent);
            // These run synchronously on the main thread that calls onStartCommand, and
            // START_STICKY asks the system to recreate the service if it is killed.
            result = START_STICKY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, every other action is re-enqueued as job work instead of
            // being passed to the base class.
            NotificationsService.enqueueServiceWork(this, intent);
            result = START_NOT_STICKY;
        } else {
            // Below O, the base class queues the intent for onHandleWork.
            result = super.onStartCommand(intent, flags, startId);
        }

        Logger.d("MzSdk:NoticeService", "onStartCommand: result=" + result);
        return result;
    }

    /**
     * JobIntentService work for one service class must always use the same job id.
     */
    private static final int JOB_ID = 2019010312;

    static void enqueueServiceWork(@NonNull Context context, @NonNull Intent work) {
        SafeJobIntentService.enqueueWork(context, NotificationsService.class, JOB_ID, work);
    }

    @Override
    public void onDestroy() {
        Logger.d("MzSdk:NoticeService", "onDestroy() called");
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Logger.d("MzSdk:NoticeService", "onHandleWork() called: intent=" + intent);
        // Dispatch by action; unlisted actions are ignored. Handlers that take a transport receive
        // null when the intent carries no transport bundle.
        if (intent.getAction() == null) {
            return;
        }

        NotificationDataTransport transport;
        switch (intent.getAction()) {
            case "com.evririo.magazinesdk.notification.service.ACTION_SET_NOTIFICATIONS_ENABLED":
                // Defaults to enabled when the extra is missing.
                holder.controller.enable(intent.getBooleanExtra("com.evririo.magazinesdk.notification.service.EXTRA_ENABLED", true));
                Logger.i("MzSdk:NoticeService", "Notifications enabled state changed");
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_OPEN_NOTIFICATION":
                transport = extractTransport(intent);
                holder.controller.onNotificationClicked(transport);
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_DISMISSED":
                transport = extractTransport(intent);
                holder.controller.onNotificationDismissed(transport);
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_SNOOZE_NOTIFICATION":
                transport = extractTransport(intent);
                // The snoozed Notification travels as a parcelable extra and is null if absent.
                Notification pending = intent.getParcelableExtra("com.evririo.magazinesdk.notification.service.EXTRA_SNOOZED_NOTIFICATION");
                holder.controller.snoozeNotification(transport, pending);
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_SHOW_SNOOZED_NOTIFICATION":
                transport = extractTransport(intent);
                Notification snoozed = intent.getParcelableExtra("com.evririo.magazinesdk.notification.service.EXTRA_SNOOZED_NOTIFICATION");
                holder.controller.restoreSnoozed(transport, snoozed);
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_SHARE_NOTIFICATION":
                transport = extractTransport(intent);
                holder.controller.onNotificationShared(transport);
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_TRIGGER":
                // Timer intents carry no transport; only the trigger type is passed on.
                holder.controller.runTrigger(MagazineNotification.Trigger.TIMER);
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_DISMISS":
                transport = extractTransport(intent);
                holder.controller.onTimerDismiss(transport);
                break;
            case "com.evririo.magazinesdk.notification.service.ACTION_CONNECTION_ESTABLISHED":
                holder.controller.onConnectionEstablished();
        }
    }

    /**
     * Extract {@link NotificationDataTransport} from the given intent. If there is no
     * bundle with transport object, return null
     *
     * @param intent to get extras.
     * @return null if there is no serialized transport object in the intent's extras.
     */
    private static NotificationDataTransport extractTransport(Intent intent) {
        NotificationDataTransport transport = null;
        Bundle bundle = intent.getBundleExtra("com.evririo.magazinesdk.notification.service.EXTRA_NOTIFICATION_BUNDLE");
        if (bundle != null) {
            transport = bundle.getParcelable("com.evririo.magazinesdk.notification.service.EXTRA_NOTIFICATION_TRANSPORT");
        }
        return transport;
    }

    /**
     * Saves notification transport into a bundle and puts that bundle into
     * intent extras.
     *
     * @param transport notification info to save.
     * @param intent to set extras.
     */
    static void putTransport(NotificationDataTransport transport, Intent intent) {
        Bundle bundle = new Bundle();
        // The transport is nested in its own Bundle under the keys extractTransport reads, so both
        // methods must change together.
        bundle.putParcelable("com.evririo.magazinesdk.notification.service.EXTRA_NOTIFICATION_TRANSPORT", transport);
        intent.putExtra("com.evririo.magazinesdk.notification.service.EXTRA_NOTIFICATION_BUNDLE", bundle);
    }

    /**
     * Holds state meant to outlive any single service instance; getInstance builds it once per
     * process from the application context.
     */
    private static class ServiceHolder {

        private final InterstitialActivityTracker activityTracker;
        private final Application application;

        /**
         * Actual notification API
         */
        private final NotificationsManager controller;

        private final BroadcastReceiver screenReceiver;

        /**
         * volatile lets the double-checked locking in getInstance publish a fully constructed
         * holder to other threads.
         */
        private static volatile ServiceHolder sInstance;

        @NonNull
        static ServiceHolder getInstance(@NonNull Context context) {
            if (sInstance == null) {
                synchronized (ServiceHolder.class) {
                    if (sInstance == null) {
                        sInstance = new ServiceHolder((Application) context.getApplicationContext());
                    }
                }
            }

            return sInstance;
        }

        ServiceHolder(@NonNull Application application) {
            this.application = application;
            activityTracker = new InterstitialActivityTracker();
            // Each AdActivity started from here on is forwarded to the interstitial manager set a
            // few lines below.
            getApplication().registerActivityLifecycleCallbacks(activityTracker);

            screenReceiver = new ScreenEventReceiver();

            controller = new NotificationsManager(getApplicationContext());
            // Replaces the static manager, but since getInstance builds only one holder per
            // process, this runs once.
            sInterstitialManager = new InterstitialManager(getApplication());
            activityTracker.setInterstitialManager(sInterstitialManager);
            // Only SCREEN_ON and the client event cause work in ScreenEventReceiver; the other
            // actions registered here reach it and fall through its switch.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction("com.evririo.magazinesdk.notifications.CLIENT_EVENT");
            // The following indicate that phone is unlocked by the user
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("com.android.packageinstaller.permission.ui.ACTION_PERMISSION_DIALOG_VISIBILITY_CHANGED");

            // Registered at runtime on the application context, because SCREEN_ON and SCREEN_OFF
            // are delivered only to receivers registered this way.
            getApplicationContext().registerReceiver(screenReceiver, filter);
        }

        @NonNull
        private Application getApplication() {
            return application;
        }

        /**
         * Returns the same Application object as getApplication.
         */
        @NonNull
        private Context getApplicationContext() {
            return application;
        }

        /**
         * Handle various triggers for notifications like SCREEN_ON...
         */
        private class ScreenEventReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }

                // Both handled actions go straight to runTrigger on the main thread where
                // onReceive runs; any other action is ignored.
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        Logger.i("MzSdk:Notification", "Screen ON");
                        controller.runTrigger(MagazineNotification.Trigger.SCREEN_ON);
                        break;
                    case "com.evririo.magazinesdk.notifications.CLIENT_EVENT":
                        // External event from client application
                        Logger.i("MzSdk:Notification", "Client trigger");
                        controller.runTrigger(MagazineNotification.Trigger.CLIENT_EVENT);
                        break;
                }
            }

        }

    }

    /**
     * Enqueues rather than starting the service, so the enable change runs on the job worker
     * thread in onHandleWork.
     */
    public static void setNotificationsEnabled(Context context, boolean enabled) {
        Intent intent = getIntent(context, "com.evririo.magazinesdk.notification.service.ACTION_SET_NOTIFICATIONS_ENABLED");
        intent.putExtra("com.evririo.magazinesdk.notification.service.EXTRA_ENABLED", enabled);
        enqueueServiceWork(context, intent);
    }

    /**
     * Notifies the manager that a connection was established
     * @param context the context used to start the service
     */
    public static void notifyConnectionEstablished(Context context) {
        sendServiceAction(context, "com.evririo.magazinesdk.notification.service.ACTION_CONNECTION_ESTABLISHED");
    }

    private static void sendServiceAction(Context context, String action) {
        Intent intent = getIntent(context, action);
        enqueueServiceWork(context, intent);
    }

    /**
     * The explicit component plus the package name keep this intent inside the app.
     */
    private static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Request to load interstitial ad for the given location
     * @param adLocation to load interstitial ad for
     * @param listener to track state of loading ad
     * @return the interstitial manager's result, {@code false} when there is no manager
     */
    public static synchronized boolean requestInterstitial(String adLocation,
                                                           InterstitialManager.AdStateListener listener) {
        // Synchronized on the class; returns false when no service instance has created the holder
        // yet.
        return sInterstitialManager != null ? sInterstitialManager.requestAd(adLocation, listener) : false;
    }

    /**
     * Passes the holder to the interstitial manager to show its ad content.
     * @param holder with the ad to show
     * @return the interstitial manager's result, {@code false} when there is no manager
     */
    public static synchronized boolean handleInterstitial(InterstitialAdHolder holder) {
        // Same guard as requestInterstitial: without a holder there is no manager to show the ad.
        return sInterstitialManager != null ? sInterstitialManager.showAd(holder) : false;
    }
}
