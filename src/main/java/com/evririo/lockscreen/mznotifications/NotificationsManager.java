/*
 * Keeps the in-memory set of magazine notifications loaded from NotificationDatabase and decides
 * when each one is loaded, shown, dismissed, snoozed or restored, reporting each user-visible step
 * through StatisticsSync. Store changes arrive through onChanged, which loads the notifications in
 * the background and hands them to the Handler thread. There the map is swapped and any queued
 * triggers or connectivity events are replayed. A trigger copies that map into a TriggerTask on a
 * single-thread executor, which starts loads, records them in pendingLoads and returns the next
 * timer time. Alarms go to NotificationAlarmReceiver as broadcasts for the timer trigger, validity
 * dismissal and snooze restore.
 */
package com.evririo.lockscreen.mznotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationManagerCompat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.mznotifications.MagazineNotification.Trigger;
import com.evririo.lockscreen.mznotifications.reader.NotificationReaderActivity;
import com.evririo.lockscreen.mznotifications.utils.Utils;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.statistics.reporting.NoInternetException;
import com.evririo.lockscreen.statistics.reporting.StatisticsSync;
import com.evririo.lockscreen.statistics.reporting.Task;
import com.evririo.lockscreen.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as a DataSetObserver of the store, so each store change reloads the map, and as a
 * NetworkConnectListener while a timer-triggered load waits for a connection.
 */
public class NotificationsManager extends DataSetObserver implements NetworkConnectListener {

    private static final String TAG = "MzSdk:NotificationsManager";
    private static final String NOTIFICATION_TAG = "MzSdk:Notification";

    /**
     * Each completed load replaces this map as a whole; it is never changed in place. While it is
     * empty after initialization, runTrigger ignores every trigger.
     */
    private Map<String, MagazineNotification> notifications = Collections.emptyMap();

    /**
     * Ids of notifications whose load a TriggerTask started and that have not yet reached
     * showNotification or onLoadFailed; a notification whose id is here is not started again. It
     * is synchronized because TriggerTask adds entries on the executor thread, while the callbacks
     * that remove them may run on another thread.
     */
    private Map<String, MagazineNotification> pendingLoads = Collections
            .synchronizedMap(new LinkedHashMap<String, MagazineNotification>());
    /**
     * Actions that arrived before the first load finished, kept in arrival order; PostInitAction
     * equality stores a repeated action (same type and payload) only once.
     */
    private Set<PostInitAction> postInitActions = new LinkedHashSet<>();
    /**
     * When false, triggers and snooze restores are ignored; the constructor sets it to true.
     */
    private boolean enabled = false;

    private final NotificationDatabase store;
    private Context mContext;
    private NotificationManagerCompat notificationManager;

    private AlarmManager alarmManager;
    /**
     * Set once the first load ends, whether it succeeded or failed.
     */
    private boolean initialized = false;
    /**
     * Created on the constructing thread, so load and trigger results are delivered on that
     * thread's looper.
     */
    private Handler mHandler;
    private PackageManager packageManager;
    private boolean paused;
    private StatisticsSync reporter;

    NotificationsManager(Context context) {
        mContext = context;
        mHandler = new Handler();
        this.store = NotificationDatabase.getInstance(mContext);
        // The store holds this manager only weakly. Registration comes before notifyChanged so
        // that the change notice reaches onChanged and starts the first load.
        store.registerObserver(new WeakReference<>(this));
        store.notifyChanged();
        notificationManager = NotificationManagerCompat.from(context);
        packageManager = context.getPackageManager();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        enabled = true;
        reporter = StatisticsSync.getInstance();
    }

    /**
     * Field initializers run before the constructor body despite this position, so the executor
     * exists before any trigger. With one thread, TriggerTasks run one at a time in submission
     * order, and two triggers do not scan the map at once.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onChanged() {
        // Each store change starts a fresh full load; its result replaces the map rather than
        // merging into it.
        new LoadNotificationsTask().runAsync();
    }

    private void runPostInitActions() {
        // Set before replaying so that runTrigger and onConnectionEstablished take their
        // initialized path here. Otherwise they would add to postInitActions while it is being
        // iterated, which throws ConcurrentModificationException.
        initialized = true;
        for (PostInitAction action : postInitActions) {
            if (action.actionType == PostInitAction.POSTINIT_ACTION_CONNECTIVITY) {
                Logger.i(NOTIFICATION_TAG, "handle postinit action: POSTINIT_ACTION_CONNECTIVITY");
                onConnectionEstablished();
            } else if (action.actionType == PostInitAction.POSTINIT_ACTION_TRIGGER) {
                Logger.i(NOTIFICATION_TAG, "handle postinit action: POSTINIT_ACTION_TRIGGER, trigger: " + ((Trigger) action.payload).name());
                runTrigger((Trigger) action.payload);
            }
        }
        // Each queued action runs once; from now on, triggers no longer queue.
        postInitActions.clear();
    }

    public boolean areNotificationsEnabled() {
        // Reports whether the user allows this app's notifications, as NotificationManagerCompat
        // sees it.
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * A trigger is dropped silently when disabled or when paused, or after initialization when
     * there are no notifications. It is queued when initialization has not finished.
     */
    @UiThread
    public void runTrigger(Trigger trigger) {
        final boolean isSuspended = isSuspended();
        // Example: before the first load, initialized is false, so an empty map still passes and
        // the trigger is queued. After a load that found nothing, initialized is true and the map
        // is empty, so the trigger is ignored.
        if (!isSuspended && (!initialized || !notifications.isEmpty()) && enabled && !paused) {
            if (!initialized) {
                Logger.i(NOTIFICATION_TAG, "register postinit action: POSTINIT_ACTION_TRIGGER, trigger: " + trigger.name());
                postInitActions.add(new PostInitAction(PostInitAction.POSTINIT_ACTION_TRIGGER, trigger));
            } else {
                // The task gets its own copy of the current map, so a reload that swaps the field
                // does not affect a scan in progress.
                TriggerTask triggerTask = new TriggerTask(trigger, notifications);
                triggerTask.setExecutor(executor);
                triggerTask.runAsync();
            }
        }
    }

    private boolean isSuspended() {
        return false;
    }

    public void showNotification(MagazineNotification notification) {
        // The load is over, so a later trigger may start this notification again.
        pendingLoads.remove(notification.getId());
        Notification deviceNotification = notification.getNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification must belong to a channel. Creating a channel
            // whose id already exists does not add a second one, so repeating this on every show
            // still leaves one channel.
            NotificationChannel notificationChannel = new NotificationChannel("com.evririo.magazinesdk.NOTIFICATION", "Magazine",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The notification's id is the tag and shownCount is the numeric id; the cancel calls in
        // this class pass a tag and number taken from the transport.
        notificationManager.notify(notification.getId(), notification.shownCount, deviceNotification);
        Logger.i(NOTIFICATION_TAG, "Notification loaded, notification id: " + notification.getId());
        reporter.createEvent(getContext(), "notificationImpression")
                .addParam("content_id", notification.getNotificationId2())
                .addParam("display_type", "bar")
                .addParam("notification_name", notification.mSetterName)
                .addParam("template", notification.mTemplate.name())
                .addParam("snoozed", Boolean.FALSE.toString())
                .addParam("recommender_id", notification.getRecommenderId2())
                .send();
        final NotificationDataTransport dataTransport = new NotificationDataTransport(notification);
        scheduleValidityTimer(dataTransport);
        // The shown state is marked first, then persisted through a snapshot taken in
        // SaveNotificationTask's constructor, so the saved values are those right after markShown.
        notification.markShown();
        new SaveNotificationTask(notification).runAsync();
    }

    private void scheduleValidityTimer(NotificationDataTransport dataTransport) {
        // A validity time of zero or less sets no alarm, so the notification stays up until the
        // user or another action removes it.
        if (dataTransport.mValidityTime > 0) {
            // ELAPSED_REALTIME counts from boot and does not wake the device. A validity time of
            // 3600000 ms dismisses about an hour after posting, or at the first wake after that.
            long triggerTime = SystemClock.elapsedRealtime() + dataTransport.mValidityTime;
            Intent intent = new Intent(mContext, NotificationAlarmReceiver.class).setAction("com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_DISMISS");
            intent.setPackage(mContext.getPackageName());
            // The id and index in the data URI make each shown notification's PendingIntent
            // distinct, because Intent matching compares data but not extras. cancelTimerDismiss
            // rebuilds exactly this intent to find the alarm again.
            Uri uri = Uri.parse(String.format("magazinesdk://notification?id=%s&index=%s", dataTransport.mId, dataTransport.mIndex));
            intent.setData(uri);
            // NotificationsService.putTransport attaches the transport to this intent for the
            // alarm's receiver.
            NotificationsService.putTransport(dataTransport, intent);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, alarmIntent);
        }
    }

    public void onLoadFailed(MagazineNotification notification, Exception e) {
        pendingLoads.remove(notification.getId());
        // Only a timer-triggered load that lacked internet waits for a connection and sends no
        // failure event. Any other failure, including no internet on another trigger, is reported
        // below.
        if ((e instanceof NoInternetException) && notification.trigger == Trigger.TIMER) {
            Logger.i(NOTIFICATION_TAG, "Notification failed, reason: no connection, scheduling connection listener");
            // Registers this manager as a connect listener; onConnected then relays to
            // NotificationsService.
            waitForConnectivity(true);
        } else {
            Logger.e(NOTIFICATION_TAG, "Notification failed, reason: " + e.getMessage());
            String failedError = "failed to load - " + e.getClass().getCanonicalName();
            StatisticsSync.EventBuilder failure = reporter
                    .createEvent(mContext, "notificationFailure")
                    .addParam("content_id", notification.getNotificationId2())
                    .addParam("display_type", "bar")
                    .addParam("notification_name", notification.mSetterName)
                    .addParam("template", notification.mTemplate.name())
                    .addParam("failure_error", failedError);
            // The detail text separates missing-connection failures from all other exceptions.
            if (e instanceof NoInternetException) {
                failure.addParam("failure_detail", "failed to load_no connection allowed" +
                        StatisticsSync.formatException(e));
            } else {
                failure.addParam("failure_detail", "failed to load" +
                        StatisticsSync.formatException(e));

            }
            failure.send();
        }
    }

    public void onNotificationClicked(NotificationDataTransport notificationDataTransport) {
        Logger.d(TAG, "onNotificationClicked notificationDataTransport:" + notificationDataTransport);

        // A null transport is logged and ignored, and no click event is reported.
        if (notificationDataTransport == null) {
            Logger.e(TAG, "onNotificationClicked notificationDataTransport is NULL");
            return;
        }

        Intent clickIntent = new Intent("com.evririo.magazinesdk.notifications.ACTION_MAGAZINE_NOTIFICATION_CLICKED");
        clickIntent.putExtra("com.evririo.magazinesdk.notifications.EXTRA_MAGAZINE_NOTIFICATION_URI", notificationDataTransport.mClickUrl);
        clickIntent.setPackage(mContext.getPackageName());

        // Only receivers in this app's own package are searched. If the host declares a receiver
        // for the click action, it handles the URL; otherwise the built-in reader activity opens
        // it.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(clickIntent, 0);
        if (receivers != null && receivers.size() > 0) {
            mContext.sendBroadcast(clickIntent);
            Logger.d(TAG, "sendBroadcast with (handleByHost):" + clickIntent);
        } else {
            final Intent intent = NotificationReaderActivity.getIntent(mContext, notificationDataTransport.mClickUrl, notificationDataTransport.mSourceType);
            Logger.logFormat(TAG, "Start NotificationReaderActivity with %s:%s", notificationDataTransport.mSourceType, notificationDataTransport.mClickUrl);
            mContext.startActivity(intent);
        }

        // The click is reported whichever path handled it.
        reporter.createEvent(getContext(), "notificationClick")
                .addParam("content_id", notificationDataTransport.mDataId)
                .addParam("display_type", "bar")
                .addParam("notification_name", notificationDataTransport.mSetterName)
                .addParam("template", notificationDataTransport.mTemplate.name())
                .addParam("recommender_id", notificationDataTransport.mRecommenderId)
                .send();
    }

    public void onNotificationDismissed(NotificationDataTransport notificationDataTransport) {
        Logger.d(TAG, "onNotificationDismissed: " + notificationDataTransport);
        if(notificationDataTransport != null){
            // Cancels the validity alarm set in scheduleValidityTimer so it does not fire for a
            // notification the user already removed.
            cancelTimerDismiss(notificationDataTransport.mId, notificationDataTransport.mIndex);
            reporter.createEvent(getContext(), "notificationDismissed")
                    .addParam("content_id", notificationDataTransport.mDataId)
                    .addParam("display_type", "bar")
                    .addParam("initiator", "User")
                    .addParam("notification_name", notificationDataTransport.mSetterName)
                    .addParam("template", notificationDataTransport.mTemplate.name())
                    .addParam("recommender_id", notificationDataTransport.mRecommenderId)
                    .send();
        }
    }

    private void cancelTimerDismiss(String id, int index) {
        Intent intent = new Intent(mContext, NotificationAlarmReceiver.class).setAction("com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_DISMISS");
        intent.setPackage(mContext.getPackageName());
        Uri uri = Uri.parse(String.format("magazinesdk://notification?id=%s&index=%s", id, index));
        intent.setData(uri);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        Logger.d(TAG, "cancelTimerDismiss: " + alarmIntent);
        alarmManager.cancel(alarmIntent);
    }

    public void onTimerDismiss(NotificationDataTransport notificationDataTransport) {
        Logger.d(TAG, "timerDismissNotification: " + notificationDataTransport);
        if (notificationDataTransport != null) {
            // Removes the posted notification by the same tag and index it was shown with.
            notificationManager.cancel(notificationDataTransport.mId, notificationDataTransport.mIndex);
            reporter.createEvent(getContext(), "notificationDismissed")
                    .addParam("content_id", notificationDataTransport.mDataId)
                    .addParam("display_type", "bar")
                    .addParam("initiator", "Validity Time")
                    .addParam("notification_name", notificationDataTransport.mSetterName)
                    .addParam("template", notificationDataTransport.mTemplate.name())
                    .addParam("recommender_id", notificationDataTransport.mRecommenderId)
                    .send();
        }
    }

    public void onNotificationShared(NotificationDataTransport notificationDataTransport) {
        if (notificationDataTransport != null) {
            // Both the validity alarm and the notification are cleared before the share URL opens
            // in the reader.
            cancelTimerDismiss(notificationDataTransport.mId, notificationDataTransport.mIndex);
            notificationManager.cancel(notificationDataTransport.mId, notificationDataTransport.mIndex);
            Intent intent = NotificationReaderActivity.getIntent(mContext, notificationDataTransport.mShareUrl, notificationDataTransport.mSourceType);
            mContext.startActivity(intent);
            // Hide the notification shade
            Intent closeNotificationsShade = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mContext.sendBroadcast(closeNotificationsShade);
            reporter.createEvent(getContext(), "notificationShare")
                    .addParam("content_id", notificationDataTransport.mDataId)
                    .addParam("notification_name", notificationDataTransport.mSetterName)
                    .addParam("template", notificationDataTransport.mTemplate.name())
                    .send();
        }
    }

    private void scheduleTimerTrigger(long triggerTime) {
        // A value of zero or less, such as the -1 returned when no TIMER notification exists,
        // schedules nothing and leaves any earlier timer alarm in place.
        if (triggerTime > 0) {
            Intent intent = new Intent(mContext, NotificationAlarmReceiver.class).setAction("com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_TRIGGER");
            intent.setPackage(mContext.getPackageName());
            PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            // Only one timer alarm exists at a time: the earlier one with the same intent is
            // cancelled before the new time is set.
            alarmManager.cancel(alarmIntent);
            // RTC_WAKEUP reads triggerTime as wall-clock milliseconds and wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        }
    }

    public void snoozeNotification(NotificationDataTransport notificationDataTransport, Notification notification) {
        if (notificationDataTransport != null) {
            // Example: a snooze time of 600000 ms brings the notification back after ten minutes
            // of elapsed time.
            long triggerTime = SystemClock.elapsedRealtime() + notificationDataTransport.mSnoozeTime;
            Intent intent = new Intent(mContext, NotificationAlarmReceiver.class).setAction("com.evririo.magazinesdk.notification.service.ACTION_SHOW_SNOOZED_NOTIFICATION");
            intent.setPackage(mContext.getPackageName());
            NotificationsService.putTransport(notificationDataTransport, intent);
            intent.putExtra("com.evririo.magazinesdk.notification.service.EXTRA_SNOOZED_NOTIFICATION", notification);
            // The request code comes from the current elapsed time, so separate snoozes get
            // separate PendingIntents and do not replace each other; the intent itself has no data
            // to tell them apart.
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, Utils.hashLong(SystemClock.elapsedRealtime()), intent, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);
            // The snoozed notification is taken down and its validity alarm cancelled;
            // restoreSnoozed starts the validity timer again.
            cancelTimerDismiss(notificationDataTransport.mId, notificationDataTransport.mIndex);
            notificationManager.cancel(notificationDataTransport.mId, notificationDataTransport.mIndex);
            reporter.createEvent(getContext(), "notificationSnooze")
                    .addParam("content_id", notificationDataTransport.mDataId)
                    .addParam("notification_name", notificationDataTransport.mSetterName)
                    .addParam("template", notificationDataTransport.mTemplate.name())
                    .addParam("recommender_id", notificationDataTransport.mRecommenderId)
                    .send();
        }
    }

    public void restoreSnoozed(NotificationDataTransport notificationDataTransport, Notification notification) {
        // Ignored while disabled, so a snooze alarm that fires after disabling shows nothing.
        if (notificationDataTransport != null && enabled) {
            // The snooze action is added again before the notification is reposted under the same
            // tag and index.
            NotificationBuilder.addSnoozeAction(mContext, notificationDataTransport, notification);
            notificationManager.notify(notificationDataTransport.mId, notificationDataTransport.mIndex, notification);
            // The validity period restarts from the moment of restoring, not from the first show.
            scheduleValidityTimer(notificationDataTransport);
            reporter.createEvent(getContext(), "notificationImpression")
                    .addParam("content_id", notificationDataTransport.mDataId)
                    .addParam("display_type", "bar")
                    .addParam("notification_name", notificationDataTransport.mSetterName)
                    .addParam("template", notificationDataTransport.mTemplate.name())
                    .addParam("snoozed", Boolean.TRUE.toString())
                    .addParam("recommender_id", notificationDataTransport.mRecommenderId)
                    .send();
        }
    }

    public void onConnectionEstablished() {
        // Before the first load, the connection is remembered and later replayed by
        // runPostInitActions.
        if (initialized) {
            Logger.i(NOTIFICATION_TAG, "handleConnectionEstablished");
            // Stops listening first, then retries the timer trigger; if that load fails again
            // without internet, onLoadFailed registers the listener anew.
            waitForConnectivity(false);
            runTrigger(Trigger.TIMER);
        } else {
            Logger.i(NOTIFICATION_TAG, "register postinit action: POSTINIT_ACTION_CONNECTIVITY");
            postInitActions.add(new PostInitAction(PostInitAction.POSTINIT_ACTION_CONNECTIVITY, null));
        }
    }

    /**
     * Alarms are updated only when the flag actually changes.
     */
    void enable(boolean newValue) {
        // Example: enable(false) while enabled cancels the alarms; a second enable(false) changes
        // nothing and cancels nothing.
        boolean changed = enabled != newValue;
        enabled = newValue;
        if (changed) {
            updateAlarms(enabled);
        }
    }

    private void updateAlarms(boolean enable) {
        if (enable) {
            Calendar current = Calendar.getInstance();
            // Uses the map from the last load; before any load it is empty, and no alarm is set.
            final Collection<MagazineNotification> notificationList = notifications.values();
            // -1 means no TIMER notification has been seen yet. Example: times 5000 and 3000 take
            // it from -1 to 5000, then to 3000.
            long nextScheduledTime = -1;
            for (final MagazineNotification notification : notificationList) {
                if (notification.trigger == Trigger.TIMER) {
                    long notificationNextTime = notification.computeNearestTime(current);
                    if (nextScheduledTime == -1
                            || nextScheduledTime > notificationNextTime) {
                        nextScheduledTime = notificationNextTime;
                    }
                }
            }
            scheduleTimerTrigger(nextScheduledTime);
        } else {
            // Disabling cancels the snooze and timer-trigger alarms by rebuilding their intents
            // with request code 0.
            Intent intent = new Intent(mContext, NotificationAlarmReceiver.class).setAction("com.evririo.magazinesdk.notification.service.ACTION_SHOW_SNOOZED_NOTIFICATION");
            intent.setPackage(mContext.getPackageName());
            PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            alarmManager.cancel(alarmIntent);
            intent = new Intent(mContext, NotificationAlarmReceiver.class).setAction("com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_TRIGGER");
            intent.setPackage(mContext.getPackageName());
            alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            alarmManager.cancel(alarmIntent);
        }
    }

    public Context getContext() {
        return mContext;
    }

    private void waitForConnectivity(boolean enable) {
        Logger.i(NOTIFICATION_TAG, "waitForConnectivity " + (enable ? "started" : "stopped"));
        // The receiver comes from the Application's service lookup; adding and removing this same
        // instance pairs the two calls.
        ConnectivityStateReceiver stateReceiver = Application.getInstance()
                .getService(ConnectivityStateReceiver.class);
        if (enable) {
            stateReceiver.addConnectListener(this);
        } else {
            stateReceiver.removeConnectListener(this);
        }
    }

    @Override
    public void onConnected(Context mContext) {
        // The connection is passed to NotificationsService rather than handled here.
        NotificationsService.notifyConnectionEstablished(mContext);
    }

    /**
     * The outcome of one load: the notifications keyed by id, and the earliest timer time, which
     * is -1 when no notification uses the TIMER trigger.
     */
    private static class LoadResult {
        Map<String, MagazineNotification> notifications;
        long nextTrigger;

        public LoadResult(Map<String, MagazineNotification> notifications, long nextTrigger) {
            this.notifications = notifications;
            this.nextTrigger = nextTrigger;
        }

    }

    private class LoadNotificationsTask extends Task implements Task.ResultListener<LoadResult> {

        public LoadNotificationsTask() {
            // Results go through mHandler, so onDone and onFailed run on the handler's thread,
            // where runTrigger reads the map field.
            setResultListener(this, mHandler);
        }

        @Override
        protected Object execute() throws Exception {
            return loadNotifications();
        }

        protected LoadResult loadNotifications() throws Exception {
            // Loads every stored notification, binds it to this manager and keys it by id in load
            // order; a later duplicate id would replace the earlier entry.
            final List<MagazineNotification> notifications = store.loadNotifications();
            Calendar current = Calendar.getInstance();
            Map<String, MagazineNotification> result = new LinkedHashMap<>();
            long nearestTime = -1;
            for (final MagazineNotification notification : notifications) {
                notification.bindHost(NotificationsManager.this);
                result.put(notification.getId(), notification);
                // looking for closest time
                if (notification.trigger == Trigger.TIMER) {
                    long triggerTime = notification.computeNearestTime(current);
                    if (nearestTime == -1 || nearestTime > triggerTime) {
                        nearestTime = triggerTime;
                    }
                }
            }
            return new LoadResult(result, nearestTime);
        }

        @Override
        public void onDone(Task<LoadResult> task) {
            final LoadResult result = task.getResult();
            // Replacing the field as a whole means a TriggerTask built earlier keeps working on
            // its own copy.
            NotificationsManager.this.notifications = result.notifications;
            // The timer alarm is set only while enabled; a disabled manager still takes the new
            // map.
            if (enabled) {
                scheduleTimerTrigger(result.nextTrigger);
            }
            runPostInitActions();
        }

        @Override
        public void onFailed(Task<LoadResult> task) {
            // A failed load still ends initialization and replays queued actions, but the map
            // stays as it was (empty on the first load), so runTrigger then ignores those
            // triggers.
            runPostInitActions();
        }

    }

    private class TriggerTask extends Task implements Task.ResultListener<Long> {

        private Trigger trigger;
        private Map<String, MagazineNotification> notifications;

        @Override
        protected Object execute() throws Exception {
            return processTrigger();
        }

        public TriggerTask(Trigger trigger, Map<String, MagazineNotification> notifications) {
            this.trigger = trigger;
            // A shallow copy: the map is new, but the MagazineNotification objects are shared with
            // the manager's map.
            this.notifications = new LinkedHashMap<>(notifications);
            setResultListener(this, mHandler);
        }

        protected Long processTrigger() throws Exception {
            Trigger trigger = this.trigger;
            Logger.i(NOTIFICATION_TAG, "onTriggerOccurs: " + trigger.name());
            final Iterator<MagazineNotification> iter = notifications.values().iterator();
            long nearestTime = -1;
            Calendar current = Calendar.getInstance();
            while (iter.hasNext()) {
                final MagazineNotification notification = iter.next();
                // A notification is started only when canBeLoaded2 accepts this trigger at this
                // time and no load for its id is already running.
                if (notification.canBeLoaded2(trigger, current)
                        && !pendingLoads.containsKey(notification.getId())) {
                    Logger.i(NOTIFICATION_TAG, "startLoading");
                    notification.reload();
                    notification.markDismissed();
                    new SaveNotificationTask(notification).runAsync();
                    pendingLoads.put(notification.getId(), notification);
                }
                // Only a TIMER trigger recomputes the next timer time; other triggers return -1,
                // so onDone schedules nothing.
                if (trigger == Trigger.TIMER && notification.trigger == Trigger.TIMER) {
                    long triggerTime = notification.computeNearestTime(current);
                    if (nearestTime == -1 || nearestTime > triggerTime) {
                        nearestTime = triggerTime;
                    }
                }
            }
            return nearestTime;
        }

        @Override
        public void onDone(Task<Long> task) {
            final long nearestTime = task.getResult();
            // Reschedules the single timer alarm to the earliest computed time.
            scheduleTimerTrigger(nearestTime);
        }

        /**
         * A failed scan schedules no new timer alarm.
         */
        @Override
        public void onFailed(Task<Long> task) {
        }

    }

    private class SaveNotificationTask extends Task {

        /**
         * Holds copies of the four stat fields taken at construction.
         */
        MagazineNotification.NotificationState snapshot;

        @Override
        protected Object execute() throws Exception {
            return saveNotification();
        }

        public SaveNotificationTask(MagazineNotification notification) {
            // Copying here, on the caller's thread, fixes the values to save; changes made to the
            // notification before execute runs are not written by this task.
            snapshot = new MagazineNotification.NotificationState();
            snapshot.mId = notification.mId;
            snapshot.dismissedTime = notification.lastDismissTime;
            snapshot.shownTime = notification.lastShownTime;
            snapshot.shownCount = notification.shownCount;
        }

        protected Void saveNotification() throws Exception {
            // Writes stats only: the id, the dismissed and shown times, and the shown count.
            store.updateNotificationStats(snapshot);
            return null;
        }

    }

    /**
     * A queued trigger or connectivity event; the payload is the Trigger for trigger actions and
     * null for connectivity.
     */
    private class PostInitAction {

        public static final int POSTINIT_ACTION_CONNECTIVITY = 1;
        public static final int POSTINIT_ACTION_TRIGGER = 2;

        int actionType;
        Object payload;

        public PostInitAction(int actionType, Object payload) {
            super();
            this.actionType = actionType;
            this.payload = payload;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            PostInitAction that = (PostInitAction) o;

            if (actionType != that.actionType)
                return false;
            // Null payloads compare equal, so repeated connectivity events collapse into one
            // queued action; Trigger values compare by identity as enum constants.
            return payload != null ? payload.equals(that.payload) : that.payload == null;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: the same type and payload give the same hash, so
            // LinkedHashSet drops the duplicate.
            int result = actionType;
            result = 31 * result + (payload != null ? payload.hashCode() : 0);
            return result;
        }

    }

}
