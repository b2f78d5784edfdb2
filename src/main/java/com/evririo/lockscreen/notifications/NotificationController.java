/*
 * Keeps the lock-screen notification list in step with the store, picks which notification to show
 * when a trigger fires, and hands the choice to the slider host. reloadNotifications loads enabled
 * entries off the main thread, rebuilds the list in place, marks dataReady and may restore a
 * notification saved to a private file. onTrigger satisfies a ready condition whose gate listener
 * runs processTrigger on a worker, which checks global limits, filters and weighs the candidates,
 * and starts a Session. Load callbacks then show, skip or advance through that session. The
 * instance monitor guards the list, session and retry stamp, while the class monitor serialises
 * the saved-state file.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Pair;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.notifications.NotificationDAO.Trigger;
import com.evririo.lockscreen.notifications.stats.EventCounter;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.DrawController;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.evririo.lockscreen.utils.throttle.ConditionGate;
import com.evririo.lockscreen.widgets.WidgetManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NotificationController implements NetworkConnectListener {
    /**
     * Never null; gives the daily cap, minimum interval, caching and retry settings that
     * processTrigger and computeGlobalResult consult.
     */
    @NonNull
    private NotificationLimiter settings;
    private DrawController      lockerUi;
    /**
     * Must be set through setHost before reloads, triggers or removals run, since those paths call
     * host without a null check.
     */
    private NotificationSliderChild host;
    private final NotificationStore notificationStore;
    private GA.SdkCallback failureReporter;
    private Context mContext;
    private DataSetObserver mObserver;
    /**
     * Starts empty; makeSelection, reactivation and the load callbacks replace it, and a non-empty
     * session counts as an active notification.
     */
    private Session session;
    /**
     * The basic notifications loaded from the {@link NotificationStore}.
     * General access to the list must be synchronized.
     */
    private final List<AbsNotification> notifications = new ArrayList<>();
    // Hold saved state until data is ready
    private Bundle mState;
    /**
     * Set only in onPostExecute of reloadNotifications; both trigger gates are built over it, and
     * isDataReady reads it to choose between restoring and saving state.
     */
    private final ConditionGate.Condition dataReady = new ConditionGate.Condition(false);
    /**
     * Taken with tryLock in removeExpiredNotices, so a second concurrent expiry pass is skipped
     * instead of waiting.
     */
    private final Lock updateLock = new ReentrantLock();

    /**
     * Production entry point that wires the limiter, analytics and store singletons and the
     * connectivity receiver into the injectable constructor below.
     */
    public NotificationController(Context mContext, DrawController lockerUi) {
        this(mContext, lockerUi, new NotificationLimiter(mContext),
                GA.getInstance(mContext).getEventCallback(),
                GA.getInstance(mContext),
                NotificationStore.getInstance(mContext),
                ConnectivityStateReceiver.getInstance());
    }

    /**
     * Injectable constructor; it registers this instance as a connect listener, which stays in
     * place until destroy is called.
     */
    NotificationController(@NonNull final Context mContext, @NonNull final DrawController lockerUi,
            @NonNull final NotificationLimiter settings,
            final GA.SdkCallback sdkCallback,
            final GA analytics,
            final NotificationStore notificationStore,
            final ConnectivityStateReceiver eventDispatcher
    ) {
        this.mContext = mContext;
        this.lockerUi = lockerUi;
        this.analytics = analytics;
        this.failureReporter = sdkCallback;
        // Each store change reloads the whole list; the field keeps a strong reference because the
        // store is given only a WeakReference.
        this.mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                reloadNotifications();
            }
        };
        this.notificationStore = notificationStore;
        this.settings = settings;

        this.eventDispatcher = eventDispatcher;
        this.eventDispatcher.addConnectListener(this);

        // An empty session, so hasNext is false until a selection is made.
        this.session = new Session();
        mMusicWidgetListener = new MusicWidgetListener();
    }

    protected NotificationLimiter getSettings() {
        return settings;
    }

    /**
     * Zero means no network retry is pending; processTrigger stamps uptime here on an "NW" result
     * and onConnected uses it to bound the retry window.
     */
    private long networkRetryTime = 0; // see processTrigger
    private final ConnectivityStateReceiver eventDispatcher;
    private final GA analytics;

    /**
     * Refresh the notifications from the {@link NotificationStore}.
     */
    public void reloadNotifications() {
        // The background step touches the saved-state file and store, and onPostExecute, which
        // AsyncTask runs on the main thread, rebuilds the list and opens the trigger gates.
        final AsyncTask<Void, Void, List<NotificationDAO>> task = new AsyncTask<Void, Void, List<NotificationDAO>>() {
            @Override
            protected List<NotificationDAO> doInBackground(final Void... params) {
                // On the first load the saved bundle is read into mState; on later loads changed
                // counters and the active notification are persisted first, before the list is
                // replaced.
                if (!isDataReady()) {
                    restoreActiveNotification();
                } else {
                    saveChangedNotifications();
                }
                return notificationStore.getEnabledNotifications();
            }

            @Override
            protected void onPostExecute(final List<NotificationDAO> notificationSettersDAOList) {
                setNotifications(notificationSettersDAOList);
                dataReady.setSatisfied(true);
                // Runs after dataReady is set, because reactivation returns early while data is
                // not ready.
                reactivateActiveNotification2();
                // The check keeps repeated reloads from registering the same observer more than
                // once.
                if (!notificationStore.containsObserver(mObserver)) {
                    notificationStore.registerObserver(new WeakReference<>(mObserver));
                }
            }
        };
        ExecutorsController.INSTANCE.executeTask(task, new Void[0]);
    }

    private void setNotifications(final List<NotificationDAO> newNotices) {
        // This is the live field list, so clearing and refilling it below updates every holder of
        // that reference.
        List<AbsNotification> oldNotifications = getNotifications();

        List<AbsNotification> temp = new ArrayList<>();
        NotificationSession currentNotification = host.getNotification();
        // With nothing shown the flag starts true; otherwise it turns true on the first DAO whose
        // name matches the shown notice and stays true, even if that DAO yields no notification
        // object.
        boolean currentNotificationWillRemain = currentNotification == null;
        for (NotificationDAO dao : newNotices) {
            if (!currentNotificationWillRemain) {
                currentNotificationWillRemain = dao.name.equals(currentNotification.getName());
            }
            final AbsNotification notification = AbsNotification.createNotification(mContext, dao, this, failureReporter);
            // Sources without a notification class (Outbrain, Yahoo, Next Article) are skipped.
            if (notification != null) {
                temp.add(notification);
            }
        }

        Logger.debugFormat(TAG, "setNotifications: oldNotifications=%s newNotifications=%s currentNotificationWillRemain=%b",
                oldNotifications, temp, currentNotificationWillRemain);

        synchronized (this) { // access to @NonNull notifications by {@link #getNotifications} should be synchronized
            oldNotifications.clear();
            oldNotifications.addAll(temp);
        }

        // Example: the host shows "A" and the store now returns only "B" and "C", so the flag
        // stays false and "A" is dismissed without updating usage statistics.
        if (!currentNotificationWillRemain) {
            // remove the current notification if it is no longer in the list
            removeActiveNotice(currentNotification, false);
        }
    }

    /**
     * Removes the current notification if it has expired and drops expired notifications
     * from the list.
     */
    public void removeExpiredNotices() {
        Span totalSpan = Span.getNullSpan();
        if (updateLock.tryLock()) {
            try {
                // The shown notice is dismissed first, with usage statistics, before the list
                // itself is pruned.
                NotificationSession currentNotification = host.getNotification();
                if ((currentNotification != null) && currentNotification.isExpired()) {
                    Logger.d(TAG, "removeExpiredNotices - removing: notice=" + currentNotification);
                    this.removeActiveNotice(currentNotification, true);
                }

                // Same monitor as setNotifications, so a reload cannot swap the contents in the
                // middle of this scan.
                synchronized (this) {
                List<AbsNotification> list = getNotifications();
                int position = list.size();
                // Walks from the end so removing an entry does not shift the indices still to be
                // visited.
                while (position > 0) {
                    position--;
                    NotificationDAO dao = list.get(position).getDao();

                    // An entry expires once now passes created plus duration; for example created
                    // 1000 with duration 500 lasts until 1500 and is removed at 1501.
                    if (System.currentTimeMillis() > dao.created + dao.duration) {
                        list.remove(position);
                        Logger.d(TAG, "Notice expired! " + (System.currentTimeMillis() - (dao.created + dao.duration)) + " milliseconds ago!");
                    }
                }
                }
            } finally {
                updateLock.unlock();
                totalSpan.done();
            }
        }
    }

    @WorkerThread
    public void onTrigger(final NotificationDAO.Trigger trigger, final boolean isNetworkTrigger) {
        switch (trigger) {
            case ScreenON: {
                if (isNetworkTrigger) {
                    // Each gate also holds dataReady, so the listener is tied to the list having
                    // been loaded at least once.
                    screenOnCondition.addListener(screenOnTrigger);
                    screenOnReady.setSatisfied(true);
                } else {
                    screenOffCondition.addListener(screenOffTrigger);
                    screenOffReady.setSatisfied(true);
                }
                break;
            }
            default:
                Assert.fail("unexpected trigger: " + trigger);
        }
    }

    @WorkerThread
    private void processTrigger(@NonNull final NotificationDAO.Trigger trigger,
            final boolean isNetworkTrigger) {
        // Holding the instance monitor serialises trigger handling with onConnected and with list
        // access.
        synchronized (this) {
            // Network triggers do nothing while caching is off in the limiter.
            if (isNetworkTrigger && !settings.isCachingEnabled()) {
                return;
            }

            final Span triggerOccursSpan = Span.getNullSpan();
            Assert.assertNotReached();
            try {
                // Any earlier retry window is cancelled; it is only reopened below when this pass
                // ends with "NW".
                networkRetryTime = 0;

                // Expired entries are pruned before the global checks, so "ZR" can result from
                // this very pass.
                if (isNetworkTrigger || !settings.isCachingEnabled()) {
                    runExpiryCheck();
                }
                final String res = computeGlobalResult();

                Logger.d(TAG, "onTriggerOccurs - globalResult: res=" + res);

                if (!"OK".equals(res)) {
                    // Non-OK results are reported only for the screen trigger; network-triggered
                    // failures pass silently.
                    if (!isNetworkTrigger) {
                        reportResult(res, "Screen Turned ON", "");
                    }

                    if ("NW".equals(res)) {
                        // A zero or negative retry interval leaves the stamp at zero, so no
                        // connectivity retry follows.
                        if (settings.getNoNetworkRetryInterval() > 0) {
                            networkRetryTime = SystemClock.uptimeMillis();
                        }
                    }
                    return;
                }

                // Reached only when every global check in computeGlobalResult passes.
                makeSelection(trigger, false, isNetworkTrigger);
            } finally {
                triggerOccursSpan.done();
            }
        }
    }

    /**
     * Expiry must run on the main thread; a worker posts it there and blocks until it signals or
     * one second passes, whichever comes first.
     */
    private void runExpiryCheck() {
        final Runnable community = new Runnable() {
            @Override
            public void run() {
                removeExpiredNotices();
                // Locks the controller, which the waiting worker holds until its wait releases
                // it, so this notifyAll cannot run before that wait starts.
                synchronized (NotificationController.this) {
                    NotificationController.this.notifyAll();
                }
            }
        };

        // Run directly on the main thread, otherwise post it there and wait up to a second
        if (AppUtils.isMainThread()) {
            community.run();
        }
        else if (ExecutorsController.INSTANCE.UI_THREAD.post(community)) {
            // The caller already holds this monitor from processTrigger, and wait releases it so
            // the posted runnable can enter removeExpiredNotices and its own notifyAll block; if
            // the post fails there is no wait at all.
            synchronized (this) {
                try {
                    wait(1000);
                } catch (InterruptedException e) { }
            }
        }
    }

    private void makeSelection(final Trigger trigger, final boolean networkRetry,
            final boolean isNetworkTrigger) {
        // Candidates are those whose display status for this trigger is "OK"; the counter tallies
        // every status so the report can show why the others were refused.
        final Pair<List<AbsNotification>, EventCounter> pair = getMatchingNotifications(trigger);
        List<AbsNotification> notifications = pair.first;
        EventCounter stats = pair.second;

        Logger.debugFormat(TAG, "onTriggerOccurs - selection: stats=%s setters=%s", stats, notifications);

        // The session holds the weighted order, the daily cap and whether this was a network
        // trigger.
        session = new Session(prioritizeNotifications(notifications), settings.getMaxPerDay(),
                              isNetworkTrigger);
        final boolean hasNext = session.hasNext();

        // For network triggers only the top-ranked candidate's cachingEnable is checked; if it is
        // false the whole selection is dropped, and no report is sent.
        if (hasNext
                && isNetworkTrigger
                && !session.peek().first.dao.cachingEnable) {

            Logger.d(TAG, "makeSelection aborted on Screen OFF (cachingEnable = false), Setter = "
                    + session.peek().first.getName());

            session = new Session();
            return;
        }

        if (!isNetworkTrigger) {
            if (networkRetry) {
                if (settings.isReportRetryEnabled()) {
                    // The time spent is the uptime elapsed since the stamp set on the "NW" result;
                    // for example a stamp at 100000 and a retry at 130000 report "30000".
                    reportSelection(stats, hasNext, "Network Retry",
                            String.valueOf(SystemClock.uptimeMillis() - networkRetryTime));
                }
            } else {
                reportSelection(stats, hasNext, "Screen Turned ON", "");
            }
        }

        if (hasNext) {
            // Starting the head candidate does not remove it from the session; it leaves only
            // after a load success or failure.
            loadNextInSession();
        }
    }

    private void reportSelection(@NonNull final EventCounter stats, final boolean hasNext,
            @NonNull String networkLabel, @NonNull String timeSpent) {
        final GA.EventBuilder eventBuilder = analytics.createEventBuilder();
        eventBuilder.setEventName(networkLabel);
        eventBuilder.setFirstParam(stats.getTotal());
        eventBuilder.setSecondParam(stats.toJson());
        // The third parameter reads "OK" when the session has a candidate and "empty selection"
        // otherwise.
        eventBuilder.setThirdParam(hasNext ? "OK" : "empty selection");
        eventBuilder.setFourthParam(timeSpent);
        eventBuilder.send();
    }

    /**
     * Applies the prioritization algorithm to notifications.
     *
     * @param notifications to be prioritized
     * @return the prioritized list
     */
    @NonNull
    protected List<AbsNotification> prioritizeNotifications(
            @NonNull final List<AbsNotification> notifications) {
        return new WeightedPicker<>(notifications).pickAll();
    }

    private void reportResult(final String result, @NonNull final String networkLabel, @NonNull final String timeSpent) {
        final GA.EventBuilder eventBuilder = analytics.createEventBuilder();
        eventBuilder.setEventName(networkLabel);
        eventBuilder.setFourthParam(timeSpent);
        eventBuilder.setThirdParam(result);

        // Only "DL" carries an extra value, the daily cap, in the second parameter.
        switch (result) {
            case "DL":
                eventBuilder.setSecondParam(settings.getMaxPerDay());
                break;
        }

        eventBuilder.send();

        // Results of "NW" ask analytics for a delayed send, since the network is unavailable right
        // now.
        if ("NW".equals(result)) {
            analytics.scheduleDelayedSend();
        }
    }

    private void loadNextInSession() {
        if (!session.hasNext()) {
            // Callers check hasNext first; if that is skipped, the assertion fires and the call
            // returns without touching the session.
            Assert.assertTrue("should not be called when no session notifications left", false);
            return;
        }

        Pair<AbsNotification, Session.PriorityInfo> pair = session.peek();

        Logger.d(TAG, "mIsLoading = true");

        // Handing the priority info to the head candidate is the only step taken here.
        pair.first.setPriorityInfo(pair.second);
    }

    private Pair<List<AbsNotification>, EventCounter> getMatchingNotifications(Trigger trigger) {
        // One Calendar snapshot is shared by every candidate, so all are judged against the same
        // moment.
        Calendar now = Calendar.getInstance();

        List<AbsNotification> approved = new ArrayList<>();
        EventCounter stats = new EventCounter();

        List<AbsNotification> notifications = getNotifications();
        for (AbsNotification notification : notifications) {
            String res = notification.getDisplayStatus(trigger, now);

            stats.increment(res);

            if ("OK".equals(res)) {
                approved.add(notification);
            }
        }
        return Pair.create(approved, stats);
    }

    /**
     * Checks run in a fixed order and the first failure wins; for example an empty list gives "ZR"
     * even when there is also no network, and "OK" needs all six checks to pass.
     */
    private String computeGlobalResult() {
        return (getNotifications().isEmpty()
                ? "ZR" // zero-setters
                : (hasActiveNotification()
                ? "SS" // setter-showing
                : (!isNotificationAllowed()
                ? "NS" // notification-setting
                : (!eventDispatcher.isDataAllowed()
                ? "NW" // network
                : (settings.isDailyLimitReached()
                ? "DL" // daily-limit
                : (settings.isWithinInterval()
                ? "MI" // minimum-time-interval
                : "OK"))))));
    }

    private boolean isNotificationAllowed() {
        return Application.getInstance().getSuspendMonetization().isMonetizationEnabled(MonetizationAsset.NOTIFICATION);
    }

    /**
     * True while a notice is shown, a session still holds candidates, or an overlay is up; any of
     * these makes computeGlobalResult answer "SS".
     */
    public boolean hasActiveNotification() {
        return (host.getNotification() != null)
                || hasSessionNotifications() || lockerUi.hasActiveOverlay();
    }

    public void setHost(final NotificationSliderChild host) {
        this.host = host;
    }

    /**
     * True only when the host's slider has a child for the notice's target starter and that child
     * is currently in view.
     */
    protected boolean isNotificationInSlider(AbsNotification notice) {
        SliderPanel sliderPanel = host.getSliderPanel();
        SliderChild sliderNotifyChild = sliderPanel.findChildByPluginId(notice.getTargetStarter());
        return sliderNotifyChild != null && sliderPanel.isChildInView(sliderNotifyChild);
    }

    public void onNotificationLoaded(@NonNull final AbsNotification notification) {
        Logger.d(TAG, "onNotificationLoaded: notification = [" + notification + "]");

        // The session is cleared before the visibility checks, so a suppressed notice also ends
        // its session.
        session = new Session(); // clear session

        Logger.d(TAG, "mIsLoading = false");

        /* Hide notification if an overlay is shown, or if the music widget is attached
            and the notification uses TEMPLATE_H */
        if (lockerUi.hasActiveOverlay()
                || (isMusicWidgetAttached()
                && TemplateBuilder.Template.TEMPLATE_H.equals(notification.getTemplate()))) {
            // Notification should not be shown in this case
            return;
        }

        host.setNotification(notification);
    }

    public void onNotificationLoadFailed(@NonNull final AbsNotification notification,
            @NonNull final Exception exception, @NonNull final Session.PriorityInfo priorityInfo) {
        Logger.d(TAG, "onNotificationLoadFailed: notice = [" + notification + "], exception = ["
                + exception + "], priorityInfo = [" + priorityInfo + "]");

        // The prefix falls back to "null_" when there is no priority info.
        String priority = priorityInfo == null ? "null_" : priorityInfo.getPriorityForReport();
        failureReporter.reportRetrievalError(notification.getName(),
                notification.getDao().targetStarter,
                priority + "failed to load",
                notification.getTemplateLabel(), exception);

        analytics.scheduleDelayedSend();

        // The failed candidate leaves the session, and the next one, if any, is started at once,
        // so failures walk down the weighted list.
        session.remove();

        if (session.hasNext()) {
            loadNextInSession();
        } else {
            Logger.d(TAG, "mIsLoading = false");
        }
    }

    /**
     * Uses "Validity Time" as the reason, which is the path taken by expiry and list reloads.
     */
    public void removeActiveNotice(final NotificationSession oldNotice, boolean updateUsageStatistics) {
        removeActiveNoticeWithReason(oldNotice, updateUsageStatistics, "Validity Time");
    }

    public void removeActiveNoticeWithReason(final NotificationSession oldNotice,
            boolean updateUsageStatistics, String reason) {
        // if host's notification not relevant to current, do nothing
        if (host.getNotification() != oldNotice) {
            return;
        }
        host.clearNotification();
        oldNotice.dismiss(updateUsageStatistics, reason);

        // The saved-state file is deleted under the class monitor, the same lock that save and
        // restore use, so it cannot interleave with a pending save.
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (NotificationController.class) {
                    NotificationController.this.mContext.deleteFile("notifications_saved_state_bundle");
                }
            }
        });
    }

    public void saveChangedNotifications() {
        ArrayList<NotificationDAO> changed = new ArrayList<>();
        // The instance monitor guards the list walk, and each DAO's own monitor matches the one
        // onNotificationRetrieved takes while it updates that DAO.
        synchronized (this) {
        for (AbsNotification notification : getNotifications()) {
            final NotificationDAO dao = notification.getDao();
            synchronized (dao) {
                if (dao.isChanged) {
                    changed.add(dao);
                }
            }
        }
        }

        if (changed.size() > 0) {
            // Store writes are posted off the calling thread; the copied list of changed DAOs is
            // what the task persists.
            ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                @Override
                public void run() {
                    notificationStore.updateCounters(changed, false);
                }
            });
        }

        // Whatever is shown at save time is written to the saved-state file for
        // restoreActiveNotification to read back.
        final NotificationSession active = host.getNotification();
        if (active != null) {
            ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                @Override
                public void run() {
                    saveActiveNotification(active);
                }
            });
        }
    }

    /*package*/ static final String ACTIVE_NOTIFICATION_NAME_KEY = "active_notification_name_key";
    private static final String NOTIFICATIONS_SAVED_STATE_BUNDLE = "notifications_saved_state_bundle";

    private void saveActiveNotification(final NotificationSession notification) {
        // The class monitor keeps this write from overlapping a restore or a deletion by
        // removeActiveNoticeWithReason.
        synchronized (NotificationController.class) {

            Bundle bundle = new Bundle();
            Logger.d(TAG, "saveActiveNotification: notification=" + notification);
            // The name is stored next to the notification's own state so reactivation can find the
            // matching entry in the reloaded list.
            bundle.putString(ACTIVE_NOTIFICATION_NAME_KEY, notification.getName());
            notification.saveState(bundle);

            FileOutputStream fos = null;
            Parcel parcel = Parcel.obtain();

            try {
                fos = mContext.openFileOutput(NOTIFICATIONS_SAVED_STATE_BUNDLE,
                        Context.MODE_PRIVATE);
                bundle.writeToParcel(parcel, 0);
                // The whole file holds one marshalled parcel of the bundle; MODE_PRIVATE replaces
                // any earlier content.
                fos.write(parcel.marshall());
                fos.flush();
            } catch (FileNotFoundException e) {
                Logger.e(TAG, e.getMessage());
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.e(TAG, "saveActiveNotification failed to close stream", e);
                    }
                }
                // The parcel is recycled on every path, including after a failed open or write.
                parcel.recycle();
            }
        }
    }

    private void restoreActiveNotification() {
        synchronized (NotificationController.class) {
            Parcel parcel = Parcel.obtain();
            FileInputStream fis = null;

            try {
                // A missing file just logs and leaves mState null, so nothing is reactivated.
                fis = mContext.openFileInput(NOTIFICATIONS_SAVED_STATE_BUNDLE);
                FileChannel channel = fis.getChannel();
                int length = (int) channel.size();

                byte[] arr = new byte[length];

                // The buffer is sized from the channel, so the file is expected to hold exactly
                // one marshalled bundle.
                fis.read(arr, 0, length);
                parcel.unmarshall(arr, 0, length);
                // unmarshall leaves the read position at the end, so it is rewound before
                // readBundle.
                parcel.setDataPosition(0);
                mState = parcel.readBundle();
                // The file is deleted after a successful read, so a saved state is restored at
                // most once.
                mContext.deleteFile(NOTIFICATIONS_SAVED_STATE_BUNDLE);
            } catch (FileNotFoundException e) {
                Logger.e(TAG, e.getMessage());
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.e(TAG, "restoreActiveNotification failed to close stream", e);
                    }
                }
                parcel.recycle();
            }
        }
    }

    private void reactivateActiveNotification2() {
        // Runs only when a bundle was restored and the list is loaded; mState is cleared right
        // away, so each saved state gets one attempt.
        if (this.mState == null || !isDataReady()) {
            return;
        }
        Bundle bundle = this.mState;
        mState = null;

        boolean containsKey = false;
        // Reading a key is where a bundle built from a parcel first unpacks its contents, so a bad
        // file surfaces here and only leaves containsKey false.
        try { // guard against a crash while reading the restored bundle
            containsKey = bundle.containsKey(ACTIVE_NOTIFICATION_NAME_KEY);
        } catch (OutOfMemoryError | Exception e) {
            Logger.e(TAG, "reactivateActiveNotification", e);
        }

        if (containsKey) {
            String name = bundle.getString(ACTIVE_NOTIFICATION_NAME_KEY);

            if (name != null) {
                // Only the first entry with the saved name is considered; whether or not it
                // qualifies, the search stops there.
                for (AbsNotification notification : getNotifications()) {
                    if (name.equals(notification.getName())) {
                        if (!notification.isExpired() && notification.isNotificationEnabled()) {
                            Logger.d(TAG, "reactivateActiveNotification() - reactivating notification " + name);
                            // When the saved priority info applies, a single-item session is built
                            // and the notification refreshed, which counts as active and blocks
                            // new selections.
                            if (notification.restorePriorityInfo(bundle)) {
                                Assert.assertTrue("should not overwrite non-empty session", !session.hasNext());
                                session = new Session(Collections.singletonList(notification),
                                        settings.getMaxPerDay(), false);
                                notification.refresh();
                                return;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    private boolean isDataReady() {
        return dataReady.isSatisfied();
    }

    private boolean hasSessionNotifications() {
        return session.hasNext();
    }

    /**
     * Marks the DAO as changed so the next saveChangedNotifications passes it to the store; the
     * impression count restarts at zero on each retrieval.
     */
    public void onNotificationRetrieved(@NonNull final AbsNotification retrievedNotice) {
        Logger.d(TAG, "onNotificationRetrieved :notification = [" + retrievedNotice + "]");
        NotificationDAO dao = retrievedNotice.getDao();
        synchronized (dao) {
            dao.timestamp = System.currentTimeMillis();
            dao.counter++;
            // Reset impression count.
            dao.impressions = 0;
            dao.isChanged = true;
        }
    }

    private static final String TAG = NotificationController.class.getSimpleName();

    /**
     * Delegates to the limiter's record of a shown notification, which feeds the daily-limit
     * check.
     */
    public void releaseSettings() {
        settings.recordNotification();
    }

    /**
     * Delegates to the limiter's interval start, which feeds the minimum-interval check.
     */
    public void reloadSettings() {
        settings.recordIntervalStart();
    }

    /**
     * Returns the live list rather than a copy; callers that walk or change it take the instance
     * monitor.
     */
    protected List<AbsNotification> getNotifications() {
        return notifications;
    }

    @Override
    public void onConnected(final Context context) {
        ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (NotificationController.this) {
                    // A retry happens only within the interval after an "NW" stamp; for example
                    // interval 60000, stamp 100000 and connection at 130000 gives 30000, which is
                    // within it.
                    if (SystemClock.uptimeMillis() - networkRetryTime <= settings.getNoNetworkRetryInterval()) {
                        final String res = computeGlobalResult();
                        Logger.d(TAG, "onTriggerOccurs - globalResult: res=" + res);

                        if ("OK".equals(res)) {
                            // Selection is a network trigger when the locker activity is not
                            // showing, which brings in the caching check in makeSelection.
                            makeSelection(Trigger.ScreenON, true, !LockerActivity.isShowing());
                        } else if (settings.isReportRetryEnabled()) {
                            reportResult(res, "Network Retry", String.valueOf(SystemClock.uptimeMillis() - networkRetryTime));
                        }
                        // The window is closed after one attempt, whatever its result.
                        networkRetryTime = 0;
                    }
                }
            }
        });
    }

    /**
     * Undoes the connect-listener registration made in the constructor.
     */
    public void destroy() {
        this.eventDispatcher.removeConnectListener(this);
    }


    private final ConditionGate.Condition screenOffReady = new ConditionGate.Condition(false);
    /**
     * Listener used for screen triggers: once the gate's conditions are met it posts
     * processTrigger(ScreenON, false) to a non-UI thread.
     */
    private final ConditionGate.ConditionListener screenOffTrigger
            = new ConditionGate.ConditionListener() {
        private final Runnable screenOffTask = new Runnable() {
            @Override
            public void run() {
                processTrigger(Trigger.ScreenON, false);
            }
        };
        @Override
        public void onMet(@NonNull final ConditionGate conditionGate) {
            ExecutorsController.INSTANCE.runOnNonUiThread(screenOffTask);
        }
    };
    private final ConditionGate.Condition screenOnReady = new ConditionGate.Condition(false);
    /**
     * Listener used for network triggers: it posts processTrigger(ScreenON, true) to a non-UI
     * thread.
     */
    private final ConditionGate.ConditionListener screenOnTrigger
            = new ConditionGate.ConditionListener() {
        private final Runnable screenOnTask = new Runnable() {
            @Override
            public void run() {
                processTrigger(Trigger.ScreenON, true);
            }
        };
        @Override
        public void onMet(@NonNull final ConditionGate conditionGate) {
            ExecutorsController.INSTANCE.runOnNonUiThread(screenOnTask);
        }
    };
    private final ConditionGate screenOnCondition
            = new ConditionGate(screenOnTrigger, Arrays.asList(dataReady, screenOnReady));
    private final ConditionGate screenOffCondition
            = new ConditionGate(screenOffTrigger, Arrays.asList(dataReady, screenOffReady));
    /**
     * Atomic because widget callbacks and onNotificationLoaded may read and write it from
     * different threads.
     */
    private final AtomicBoolean musicWidgetAttached = new AtomicBoolean(false);
    private WidgetManager.IMusicWidgetListener mMusicWidgetListener;

    private class MusicWidgetListener implements WidgetManager.IMusicWidgetListener {
        @Override
        public void onAttached() {
            // When the widget appears, a shown TEMPLATE_H notice is removed with reason "user",
            // and onNotificationLoaded suppresses later ones while the widget stays.
            musicWidgetAttached.set(true);
            AbsNotification notification = (AbsNotification) host.getNotification();
            if (notification != null && TemplateBuilder.Template.TEMPLATE_H.equals(notification.getTemplate())) {
                removeActiveNoticeWithReason(notification, true, "user");
            }
        }

        @Override
        public void onRemoved() {
            musicWidgetAttached.set(false);
        }
    }

    /**
     * Returns the single listener created in the constructor, for registration with the widget
     * manager.
     */
    public WidgetManager.IMusicWidgetListener getMusicWidgetListener() {
        return mMusicWidgetListener;
    }

    @VisibleForTesting
    public boolean isMusicWidgetAttached() {
        return musicWidgetAttached.get();
    }
}
