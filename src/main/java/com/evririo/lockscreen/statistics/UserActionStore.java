/*
 * Keeps a bounded, comma-terminated list of user action events in a private preferences file,
 * appending and trimming on a background executor. Events normally go straight to storage, but
 * while deferring is set they collect in memory until flush merges them in and clears the flag.
 * storedCount tracks the stored events so the oldest can be dropped past the limit, and the
 * literal "empty" stands for no events. init must run before getInstance returns an object.
 */
package com.evririo.lockscreen.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.plugins.PluginPreferences;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.crashlytics.android.Crashlytics;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores user action events in shared preferences as a comma-separated list.
 */

public class UserActionStore {

    private static final String CUSTOMIZATION_STATISTICS_EVENTS = "customization_statistics_events";

    /**
     * Cap on stored events: 1000 on fast devices, 500 otherwise.
     */
    private final int maxStoredEvents;

    private static final String TAG = UserActionStore.class.getSimpleName();

    private final SharedPreferences prefs;

    @SuppressLint("StaticFieldLeak")
    private static UserActionStore instance = null;

    /**
     * Read once in the constructor; Boolean.valueOf yields true only for the text "true", ignoring
     * case, so any other or missing setting means false.
     */
    private boolean reportAllowed;
    /**
     * In-memory buffer of deferred events, each followed by a comma; only tasks submitted to
     * SERIAL_EXECUTOR touch it.
     */
    private StringBuilder pendingEvents;
    private AtomicBoolean deferring;
    /**
     * Number of events in storage, seeded by a task queued in the constructor, so it can read zero
     * until that task has run.
     */
    private AtomicInteger storedCount;
    private AtomicInteger pendingCount;
    private Context mContext;

    private UserActionStore(Context context) {
        pendingEvents = null;
        deferring = null;
        storedCount = null;
        pendingCount = null;
        mContext = context;
        // Mode 0 is Context.MODE_PRIVATE; the file is named after the package, which keeps it
        // apart from the default preferences migrated below.
        prefs = mContext.getSharedPreferences(mContext.getPackageName()+"_user-actions",0);
        PluginPreferences customizationManager = CustomizationManager.getInstance(mContext);
        reportAllowed = Boolean.valueOf(customizationManager.getString("is_user_acitivty_report_allowed", mContext.getString(R.string.config_customization_user_actions_is_allowed)));
        pendingEvents = new StringBuilder();
        deferring = new AtomicBoolean(false);
        storedCount = new AtomicInteger(0);
        pendingCount = new AtomicInteger(0);
        maxStoredEvents = Application.getInstance().isDeviceFast() ?
                                                      1000 : 500;
        // initialize storage counter
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.submit(new Runnable() {

            @Override
            public void run() {
                migrateLegacyEvents();

                String allEvents = prefs.getString(CUSTOMIZATION_STATISTICS_EVENTS,"empty");
                if (!allEvents.equals("empty")) {
                    // split drops trailing empty strings, so "a,b," counts as 2 events.
                    storedCount.getAndAdd(allEvents.split(",").length);
                }
            }

            // moves events kept in the default preferences into this store
            private void migrateLegacyEvents() {
                Span span = Span.getNullSpan();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String allEvents = prefs.getString(CUSTOMIZATION_STATISTICS_EVENTS,"empty");
                if (!allEvents.equals("empty")) {
                    try {
                        // Deferring is raised around the copy and cleared in finally even if
                        // saving throws.
                        setDeferring(true);
                        saveEvents(allEvents);
                        prefs.edit().remove(CUSTOMIZATION_STATISTICS_EVENTS).apply();
                        Logger.debugFormat(TAG, "migrate ended: eventList.size=%s execTime[ms]=%s",
                                allEvents.length(), span.getDuration());
                    } finally {
                        setDeferring(false);
                    }

                }
                span.done();
            }
        });
    }

    public static UserActionStore getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls only replace the
     * context, while prefs keeps the file opened by the first one.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new UserActionStore(context);
        } else {
            instance.setContext(context);
        }
    }

    private void setContext(Context context) {
        mContext = context;
    }

    public void setDeferring(boolean deferring) {
        this.deferring.set(deferring);
    }

    /**
     * Returns at once; the append runs later on SERIAL_EXECUTOR, reading the stored list, adding
     * the event with a trailing comma and writing it back.
     */
    public void addEvent(String event) {
        final String eventItem = event;
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.submit(new Runnable() {

            @Override
            public void run() {
                // While deferring, the event is only buffered and counted in pendingCount, and
                // storage is untouched until flush.
                if (deferring.get()) {
                    pendingEvents.append(eventItem).append(",");
                    pendingCount.incrementAndGet();
                } else {

                    String allEvents = prefs.getString(CUSTOMIZATION_STATISTICS_EVENTS,"empty");
                    StringBuilder allEventsBuilder = new StringBuilder();
                    if (!allEvents.equals("empty")) {
                        allEventsBuilder.append(allEvents);
                    }
                    allEventsBuilder.append(eventItem).append(",");
                    storedCount.incrementAndGet();
                    // drop the oldest events above the limit
                    while (storedCount.get() > maxStoredEvents) {
                        // Each pass cuts through the first comma: at a 500 cap with 500 stored,
                        // adding "x" makes 501, so one pass removes the oldest event and the count
                        // returns to 500.
                        int index = allEventsBuilder.indexOf(",");
                        if (index != -1) {
                            allEventsBuilder.delete(0, index + 1);
                            storedCount.decrementAndGet();
                        } else {
                            break;
                        }
                        Logger.debugFormat(TAG, "Counter: %s , Index: %s" , storedCount, index);
                    }
                    saveEvents(allEventsBuilder.toString());
                }

            }
        });
    }



    private void saveEvents(@NonNull String allEvents) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(CUSTOMIZATION_STATISTICS_EVENTS, allEvents);
        edit.apply();
    }

    public void flushEvents() {
        // Writes the "empty" marker that readers treat as no events, rather than removing the key.
        // storedCount is reset to zero.
        saveEvents("empty");
        storedCount.set(0);
        Logger.d(TAG, "Flushing Events");
    }

    /**
     * @return the stored events without the trailing comma, or "empty" if there are none
     */
    public String getEvents() {
        return readEvents();
    }

    /**
     * An empty stored string is returned unchanged, and on OutOfMemoryError the untrimmed value is
     * returned after the error is logged to Crashlytics.
     */
    private String readEvents(){
        String allEvents = prefs.getString(CUSTOMIZATION_STATISTICS_EVENTS,"empty");
        try {
            // remove last comma if there are any
            if (allEvents.length() > 0 && !allEvents.equals("empty"))
                allEvents = allEvents.substring(0,allEvents.length()-1);
            Logger.d(TAG, "getEventsFromShared, got these events: " + allEvents);
        } catch (OutOfMemoryError e) {
            // Catch Out of memory exception and record crash report.
            Crashlytics.logException(e);
            Logger.d(TAG, "Events not reported, OOM caught");
        }
        return allEvents;
    }

    /**
     * Merges the pending buffer into storage and ends deferring; withMigration true discards the
     * stored list and keeps only pending events, while false appends them to it.
     */
    public void flush(final boolean withMigration) {
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                if (!withMigration) {
                    // The default here is "" rather than "empty", so with nothing stored and
                    // nothing pending the key is written as "", which readEvents returns as is.
                    String stored = prefs.getString(CUSTOMIZATION_STATISTICS_EVENTS, "");
                    if (!stored.equals("empty")) {
                        builder.append(stored);
                    }
                }
                GA.getInstance(mContext).reportConnectionDate();
                builder.append(pendingEvents.toString());
                prefs.edit().putString(CUSTOMIZATION_STATISTICS_EVENTS, builder.toString()).apply();
                pendingEvents.delete(0,pendingEvents.length());
                setDeferring(false);
                // With migration the counter is replaced by the pending count, otherwise increased
                // by it; pendingCount is reset to zero either way.
                if (withMigration) {
                    storedCount.set(pendingCount.getAndSet(0));
                } else {
                    storedCount.addAndGet(pendingCount.getAndSet(0));
                }
            }
        });
    }

    public boolean isReportAllowed() {
        return reportAllowed;
    }
}
