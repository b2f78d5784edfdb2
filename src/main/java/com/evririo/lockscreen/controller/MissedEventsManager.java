/*
 * Tracks missed call and SMS events and passes updates to the status-bar notification plugin.
 * Construction reads the notification content visibility setting and the stored last SMS date.
 * updateCounters snapshots the events and, through an AsyncTask started on the UI thread, makes
 * notifyPluginMissedEventUpdated hand the listener set to the plugin. refreshNotificationState
 * copies the default notification setting into a flag and into the plugin.
 */
package com.evririo.lockscreen.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.ReceiverConfig;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.missedevents.reset.MissedEventResetter;
import com.evririo.lockscreen.plugins.statusbarnotifications.NotificationItem;
import com.evririo.lockscreen.plugins.statusbarnotifications.NotificationViewUtils;
import com.evririo.lockscreen.plugins.statusbarnotifications.StatusBarNotificationPlugin;
import com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent.SensitiveContentRetriever;
import com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent.SensitiveContentRetrieverFactory;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MissedEventsManager {

    private static final String TAG = MissedEventsManager.class.getSimpleName();

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.withAppendedPath(SMS_URI, "inbox");

    private boolean notificationsEnabled = true;

    private SharedPreferences mPreferences;

    private Context mContext;

    private SensitiveContentRetriever mNotificationsSensitiveContentRetriever;
    private String sensitiveContentSetting;
    private String showAllContentValue;
    private boolean showAllContent;
    private SharedPreferences defaultPreferences;

    /**
     * Synchronized so that additions and the plugin's reads from different threads lock on the
     * same set.
     */
    private final Set<NotificationItem> missedEventListeners = Collections
            .synchronizedSet(new HashSet<NotificationItem>());

    // Date of the last SMS
    private static Calendar lastSmsCalendar;
    /**
     * The initial capacity equals the number of event types. MissedEvent uses identity equality,
     * so two entries with the same fields are still kept apart.
     */
    private HashSet<MissedEvent> missedEvents = 
    		new HashSet<MissedEvent>(IMissedEventsIndicator.EventType.values().length);

    /**
     * Built and executed on the UI thread from updateCounters. Its onPostExecute, which runs on
     * the UI thread, notifies the plugin.
     */
    private final class CounterUpdateTask extends AsyncTask<Void, Void, Void> {
        private Set<MissedEvent> events = null;

        private Map<String, NotificationItem.NotificationItemBuilder> smsNotifications = new HashMap<String, NotificationItem.NotificationItemBuilder>();
        private Map<String, NotificationItem.NotificationItemBuilder> callNotifications = new HashMap<String, NotificationItem.NotificationItemBuilder>();

        /**
         * Constructor.
         * @param missedEvents the events to update
         */
        public CounterUpdateTask(List<MissedEvent> missedEvents) {
            super();

            // Copies the snapshot into its own set, so later changes to the manager's set do not
            // affect this task.
            this.events = new HashSet<MissedEvent> (missedEvents);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyPluginMissedEventUpdated();
        }
    }

    /**
     * Resets all missed events
     *
     * @param context
     */
    public static void resetNotifications(Context context){
        // Delegates to the MissedEventResetter singleton for the given context; no instance state
        // of this class is touched.
        MissedEventResetter.getInstance(context).reset();
    }

    public MissedEventsManager(Context context, ReceiverConfig config) {
        mContext = context;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        mNotificationsSensitiveContentRetriever = SensitiveContentRetrieverFactory
                .create(mContext, mPreferences);
        // showAllContent is true only when the stored visibility value equals the "show all
        // content" string resource exactly.
        sensitiveContentSetting = mNotificationsSensitiveContentRetriever.getVisibilityValue();
        showAllContentValue = mContext
                .getString(R.string.notifcation_security_show_all_content_value);
        showAllContent = sensitiveContentSetting.equals(showAllContentValue);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to 0 when no SMS date has been saved, so the calendar then holds the epoch.
        Long lastSmsDate = defaultPreferences.getLong("last_sms_date", 0);
        lastSmsCalendar = Calendar.getInstance();
        lastSmsCalendar.setTimeInMillis(lastSmsDate);

        // Seeds one call and one SMS entry with empty app names, so every snapshot contains at
        // least these two.
        missedEvents.add(new MissedEvent("",IMissedEventsIndicator.EventType.Call));
        missedEvents.add(new MissedEvent("",IMissedEventsIndicator.EventType.Sms));

    };

    public void notifyPluginMissedEventUpdated() {
        StatusBarNotificationPlugin p = (StatusBarNotificationPlugin)
                PluginsController.getDefaultInstance().getStatusBarNotificationPlugin();

        // When no status-bar plugin is registered, the update is dropped.
        if (p != null) {
            p.onMissedEventUpdated(missedEventListeners);
        }
    }

    /**
     * Synchronized so the copy is taken under the instance lock. The task then gets a stable list
     * even if updateCounters is called from another thread.
     */
    public synchronized void updateCounters() {
        final List<MissedEvent> events= new ArrayList<MissedEvent>();
        events.addAll(missedEvents);

        Logger.d(TAG, "update counters called");

        // Posted to the UI thread because AsyncTask instances must be created and executed there.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable()
        {
			@Override
			public void run() {
				new CounterUpdateTask(events).execute();
			}
        });
    }

    public void refreshNotificationState() {
        StatusBarNotificationPlugin statusBarNotificationPlugin = (StatusBarNotificationPlugin) PluginsController
                .getDefaultInstance().getStatusBarNotificationPlugin();

        // Without a plugin, neither the flag nor any state changes.
        if (null != statusBarNotificationPlugin) {
            final String smsAndCallsNotificationsValue = mContext
                    .getString(R.string.sms_and_calls_notifications_value);

            String defaultValue = NotificationViewUtils.getDefaultSettingValue(mContext, defaultPreferences);

            // The flag is true only for the SMS-and-calls value; any other setting value turns it
            // off.
            if(defaultValue.equals(smsAndCallsNotificationsValue)){
                notificationsEnabled = true;
            } else {
                notificationsEnabled = false;
            }

            statusBarNotificationPlugin.setNotificationState(defaultValue);
        }
    }
}
