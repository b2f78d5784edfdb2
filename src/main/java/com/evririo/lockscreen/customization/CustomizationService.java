/*
 * A background job service that keeps the customization configuration in sync. A sync request
 * downloads it only when data is allowed and the request is either forced or the locker is enabled
 * with the refresh interval elapsed. A successful download records the time in the "cust_pref"
 * preferences, and each sync schedules the next run from that time and the "envrefresh" interval.
 * The next run is scheduled through TriggerCustomizationJobService on Android O and later, or
 * AlarmManager before. Network listeners re-enqueue a sync when connectivity returns, and a local
 * broadcast reports each finished run.
 */
package com.evririo.lockscreen.customization;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.SafeJobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.statistics.reporting.StatisticsSync;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;

import java.util.Date;

public class CustomizationService extends SafeJobIntentService {

    /**
     * JobIntentService ties work for this class to this id; every enqueue here passes the same
     * value.
     */
    private static final int JOB_ID = 1985;
    private static final String TAG = "CustomizationService";
    private static final String LAST_CONNECTION_TIME = "last_connection_time";

    private SharedPreferences customPreferences = null;

    /**
     * Default preferences used for storing data.
     */
    private SharedPreferences defaultPreferences = null;

    /**
     * Loaded in onCreate from resources and shared through static fields. computeNextSync relies
     * on onCreate having run first.
     */
    private static long defaultRefreshValue;

    private static long refreshTimeUnit;

    /**
     * Queues an unforced sync when the network connects, so the fetch still needs the locker
     * enabled and the interval elapsed.
     */
    private static final NetworkConnectListener connectionListener = new NetworkConnectListener() {
        @Override
        public void onConnected(Context context) {
            Intent intent = createIntent(true, false, "after no connection", context);
            enqueueWork(intent);
            Logger.d("CustomizationService", "CustomizationServiceConnectListener.onConnectionPermitted() - " +
                    "calling CustomizationService by intent!");
        }
    };

    /**
     * Queues a forced sync on connect, bypassing the locker and interval checks. It is added only
     * after a forced request found no connection, and removed after a successful download.
     */
    private static final NetworkConnectListener forcedConnectionListener = new NetworkConnectListener() {
        @Override
        public void onConnected(Context context) {
            Intent intent = createIntent(true, true, "after no connection", context);
            enqueueWork(intent);
            Logger.d(TAG, "CustomizationServiceConnectListener.onConnectionPermitted() - " +
                    "calling CustomizationService by intent!");
        }
    };

    /**
     * Does nothing once disableComponent has turned the service off, so listeners firing
     * afterwards queue no work.
     */
    public static void enqueueWork(@NonNull Intent work) {
        if (AppUtils.isServiceEnabled(Application.getInstance(), CustomizationService.class)) {
            enqueueWork(Application.getInstance(), CustomizationService.class, JOB_ID, work);
        }
    }

    @NonNull
    public static Intent createIntent(boolean sync, boolean resetConnection, @Nullable String trigger, @NonNull Context context) {
        Intent intent = new Intent(context, CustomizationService.class);
        // Any request that is not a sync becomes a cancel request. A null trigger leaves the extra
        // absent, and getStringExtra then returns null.
        intent.setAction(sync ? "action_conf_sync" : "action_cancel_conf_sync");
        intent.putExtra("reset_connection", resetConnection);
        if (trigger != null)
            intent.putExtra("connection_trigger", trigger);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        customPreferences = getSharedPreferences(
                "cust_pref", Context.MODE_PRIVATE);

        defaultRefreshValue = getResources().getInteger(R.integer.config_customization_env_refresh_default_value);
        refreshTimeUnit = getResources().getInteger(R.integer.config_customization_env_refresh_time_unit);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
       Logger.d(TAG, "onDestroy");
       super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            boolean forceConnection = intent.getBooleanExtra("reset_connection", false);
            String trigger = intent.getStringExtra("connection_trigger");
            Logger.d(TAG, "Waking up with intent: " + intent);

            ConnectivityStateReceiver connectivityReceiver = ConnectivityStateReceiver.getInstance();

            // An intent with no action only registers the connection listener.
            if (TextUtils.isEmpty(action)) {
                connectivityReceiver.addConnectListener(connectionListener);
                return;
            }
            if (action.equalsIgnoreCase("action_conf_sync")) {
                boolean timePassed = isTimePassed();
                boolean isConnectionAllowed = connectivityReceiver.isDataAllowed();
                CustomizationConnector customizationConnector = null;

                boolean lockerEnabled =
                        defaultPreferences.getBoolean(getString(R.string.setting_enable_lockscreen_pref_key), true);

                Logger.d(TAG, "Trigger: " + trigger + "; isTimePassed: " + timePassed + "; forceConnection: " + forceConnection + "; isConnectionAllowed: " + isConnectionAllowed + "; lockerEnabled: " + lockerEnabled);

                boolean isDownloadSuccess = false;
                // For example, with data allowed, no force, locker enabled but the interval not
                // yet elapsed, no download is attempted and the failure branch runs.
                if (isConnectionAllowed && (forceConnection || (lockerEnabled && timePassed))) {
                    customizationConnector = CustomizationConnector.getInstance(Application.getInstance());
                    isDownloadSuccess = customizationConnector.fetchCustomization(trigger);
                }

                if (isDownloadSuccess) {
                    // Time of the successful operation
                    saveConnectionTime(System.currentTimeMillis());

                    boolean isLockerDisabled = !AppUtils.isLockscreenEnabled(this);

                    // Only when the lockscreen is off and the activation mode has no
                    // synchronization does the service stop listening and disable its own
                    // component.
                    if (isLockerDisabled && !Application.getInstance().getActivationMode().isSynchronizationEnabled()) {
                        connectivityReceiver.stopListening();
                        disableComponent();
                        connectivityReceiver.removeConnectListener(connectionListener);
                    }
                    connectivityReceiver.removeConnectListener(forcedConnectionListener);
                } else {
                    // The connector stays null when no download was tried. Fetching it here also
                    // means the recommendations check after this branch never sees null.
                    if (customizationConnector == null) {
                        customizationConnector = CustomizationConnector.getInstance(Application.getInstance());
                    }
                    customizationConnector.startIfAllowed();
                    // With recommendations on, the time is saved even without a download, which
                    // pushes the next scheduled connection a full interval ahead.
                    if (customizationConnector.recommendationsEnabled) {
                        saveConnectionTime(System.currentTimeMillis());
                    } else if (timePassed && !isConnectionAllowed) {
                        GA.getInstance(this).reportConnectionFailed("Time passed and connection not allowed");
                        connectivityReceiver.startListening();
                    } else if (!isConnectionAllowed) {
                        // start listening so in the event of enabled connection the customization will start automatically
                        GA.getInstance(this).reportConnectionFailed("Connection not allowed - no connectivity.");
                        connectivityReceiver.startListening();
                    }
                    // Keeps a forced request pending: when the network returns,
                    // forcedConnectionListener queues another forced sync.
                    if (forceConnection && !isConnectionAllowed) {
                        connectivityReceiver.addConnectListener(forcedConnectionListener);
                    }
                }
                // The broadcast is marked finished for the second connection or when no connection
                // was possible. The first of two connections leaves the flag out.
                sendConfigurationCompleted("second_connection".equals(trigger), isConnectionAllowed);
                scheduleNextConnection();
                StatisticsSync.getInstance().scheduleSync(this, 0L);

                // Queues a forced follow-up with trigger "second_connection". That run's broadcast
                // carries the finished flag.
                if (customizationConnector.recommendationsEnabled && isConnectionAllowed) {
                    // Immediate connection for getting recommendations
                    enqueueSecondConnection();
                }
            } else if (action.equalsIgnoreCase("action_cancel_conf_sync")) {
                cancelSync();
            } else if (action.equalsIgnoreCase("reschedule_sync")) {
                // The "reschedule_sync" action is not produced by createIntent. Its intent may
                // carry a "sync_delay" extra.
                handleReschedule(intent);
            }

            // listen for every time network type changed
            connectivityReceiver.addConnectListener(connectionListener);
        }
    }

    private void sendConfigurationCompleted(boolean isSecondConnection, boolean isConnectionAllowed) {
        Intent intent = new Intent("action_configuration_completed");
        if (isSecondConnection || !isConnectionAllowed) {
            Logger.i(TAG, "sendBroadcastConfigurationCompleted: extra_sync_finished");
            intent.putExtra("extra_sync_finished", true);
        }
        // Sent through LocalBroadcastManager, so only receivers inside this process see it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void enqueueSecondConnection() {
        Intent intent = createIntent(true, true, "second_connection", Application.getInstance());
        enqueueWork(intent);
    }

    /**
     * Turn off service
     */
    private void disableComponent() {
        // DONT_KILL_APP keeps the app process running while the component is disabled.
        ComponentName name = new ComponentName(this, CustomizationService.class);
        getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void saveConnectionTime(long timeInMillis) {
        SharedPreferences.Editor editor = customPreferences.edit();
        editor.putLong(LAST_CONNECTION_TIME, timeInMillis);
        editor.apply();
    }

    /**
     * Gets time of the last successful connection
     *
     * @return time of the last successful connection, or -1 if none or in the future.
     */
    private long getLastConnectionTime() {
        long time = customPreferences.getLong(LAST_CONNECTION_TIME, -1);
        long currentTime = System.currentTimeMillis();
        // A stored time later than now is treated like no time, so isTimePassed then reports the
        // interval as elapsed.
        return time <= currentTime ? time : -1;
    }

    private boolean isTimePassed() {
        // For example, with no saved time, a unit of 3600000 ms and an interval of 24, the next
        // time is -1 + 86400000, long past, so this is true.
        return getNextConnectionTime() < System.currentTimeMillis();
    }

    /**
     * Cancels Sync Alarm
     */
    private void cancelSync() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent syncPendingIntent = createSyncPendingIntent(false);
        // PendingIntent matching ignores extras, so this also cancels the alarm set with the
        // "after_period" trigger.
        alarmManager.cancel(syncPendingIntent);
    }

    private void scheduleNextConnection() {
        long alarmTime;
        // An overdue time is never used as the alarm. With a last sync at 10:00, a 6-hour interval
        // and the time now 18:00, the overdue 16:00 becomes 00:00. At 12:00 now, the alarm stays
        // at 16:00.
        if (isTimePassed()) {
            alarmTime = computeNextSync(System.currentTimeMillis());
        } else {
            alarmTime = getNextConnectionTime();
        }
        // Locker alarms are scheduled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.d(TAG, "setNextConnection() - calling TriggerCustomizationJobService");
            TriggerCustomizationJobService.scheduleSync(Application.getInstance(), alarmTime);
        } else {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent syncPendingIntent = createSyncPendingIntent(true);
            Logger.d(TAG, "setNextConnection: alarmTime=" + new Date(alarmTime));
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, syncPendingIntent);
        }
    }

    private PendingIntent createSyncPendingIntent(boolean afterPeriod) {
        Intent intent = createIntent(true, false, afterPeriod ? "after_period" : null, this);
        // Request code 0 and FLAG_UPDATE_CURRENT make every call reuse one PendingIntent and
        // replace its extras.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Calculates next connection time from the last successful connection time.
     *
     * @return next time of connection
     */
    private long getNextConnectionTime() {
        return computeNextSync(getLastConnectionTime());
    }

    /**
     * Adds the configured refresh interval to the given time.
     *
     * @return the calculated sync time in milliseconds
     */
    private long computeNextSync(long from) {
        // The stored interval counts refresh units. For example, an interval of 24 with a unit of
        // 3600000 ms adds 24 hours.
        long syncInterval = defaultPreferences.getLong("envrefresh", defaultRefreshValue);
        return from + refreshTimeUnit * syncInterval;
    }

    private void handleReschedule(Intent intent) {
        long syncInterval = intent.getLongExtra("sync_delay", -1);
        // A missing extra reads as -1 and keeps the stored interval.
        if (syncInterval != -1) {
            SharedPreferences.Editor editor = defaultPreferences.edit();
            editor.putLong("envrefresh", syncInterval);
            editor.apply();
        }
        cancelSync();
        boolean isLockerEnabled = Application.getInstance().isLockerEnabled();
        boolean isForceDisabled = defaultPreferences.getBoolean("force_disable", false);
        ActivationMode activationMode = Application.getInstance().getActivationMode();
        boolean isSuspendedMode = ActivationMode.SUSPENDED.equals(activationMode);
        Logger.log(TAG, "handleRescheduleSyncAction() - lockerEnabled = %s, forceDisabled = %s, isSuspendedMode = %s",
                isLockerEnabled, isForceDisabled, isSuspendedMode);
        // The old alarm is always cancelled above. A new connection is scheduled only if the
        // locker is enabled, forced disable is set or the mode is suspended.
        if (isLockerEnabled || isForceDisabled || isSuspendedMode) {
            scheduleNextConnection();
        }
    }
}
