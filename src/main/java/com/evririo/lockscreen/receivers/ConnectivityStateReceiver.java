/*
 * Tracks whether a usable data connection exists and, on a change to connected, runs queued
 * background tasks and notifies registered NetworkConnectListener objects. A connection counts as
 * valid when the active network is connected and is either not roaming or allowed to roam by the
 * roaming-data preference. isDataAllowed narrows this to Wi-Fi when the Wi-Fi-only preference is
 * set. Tasks given to enqueueTask wait in taskQueue until data is allowed, and then tasksRunner
 * drains them on the shared queue executor. Connectivity broadcasts arrive only between
 * startListening and stopListening, while the signal-strength and roaming-preference listeners are
 * set up in the constructor.
 */
package com.evririo.lockscreen.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class for tracking Network connectivity
 */
@SuppressWarnings("deprecation")
public class ConnectivityStateReceiver extends BroadcastReceiver implements AppService {

    private static final String TAG = ConnectivityStateReceiver.class.getSimpleName();

    /**
     * Shared runnable submitted each time queued tasks may run. It drains a snapshot of the queue,
     * so tasks added while it runs wait for the next submission.
     */
    private final Runnable tasksRunner;

    private Context mContext;
    private ConnectivityManager connectivityManager;
    private NotificationManager mNotificationManager;

    private TelephonyManager telephonyManager;
    private SignalStrength signalStrength; // The last SignalStrength values
    private boolean listening = false; // Indicates whether this class is listening to the Connectivity events
    private SharedPreferences mPreferences;
    private Notification roamingNotification = null;

    private SharedPreferences.OnSharedPreferenceChangeListener roamingPrefListener;

    /**
     * Edge-trigger state for onReceive. Because it starts false, the first valid broadcast
     * triggers a refresh.
     */
    private boolean wasConnected = false;

    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Each listener is kept once. Callers synchronize on this wrapper, which is also the lock the
     * synchronized set uses internally.
     */
    private final Set<NetworkConnectListener> connectListeners = Collections
            .synchronizedSet(new LinkedHashSet<NetworkConnectListener>());

    /**
     * @param mContext
     *            app's Context
     */
    public ConnectivityStateReceiver(TelephonyManager telephonyManager, Context mContext) {
        this.mContext = mContext;
        connectivityManager = ((ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        mNotificationManager = (NotificationManager) this.mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        this.telephonyManager = telephonyManager;
        final PhoneStateListener phoneSignalStrengthListener = new PhoneSignalStrengthListener();
        this.telephonyManager.listen(phoneSignalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        tasksRunner = new Runnable() {

            @Override
            public void run() {
                List<Runnable> tasks = new ArrayList<Runnable>();
                taskQueue.drainTo(tasks);

                Logger.logFormatted(TAG, "TasksRunner: tasks=%d", tasks.size());

                for (Runnable task : tasks) {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        final Thread thisThread = Thread.currentThread();
                        final Thread.UncaughtExceptionHandler handler = thisThread.getUncaughtExceptionHandler();
                        if (null != handler) {
                            handler.uncaughtException(thisThread, e);
                        }
                    }
                }
            }
        };

        final ExecutorService roamingExecutor = ExecutorsController.INSTANCE.QUEUE_EXECUTOR;
        final CompletionService<String> rps = new ExecutorCompletionService<String>(roamingExecutor);
        // The roaming-preference listener is registered asynchronously on the queue executor, and
        // the returned future is not kept.
        rps.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The field keeps the listener strongly reachable, because SharedPreferences holds
                // registered listeners only weakly. A change to the roaming key re-evaluates the
                // connection.
                roamingPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if ("setting_data_in_roaming".equalsIgnoreCase(key)) {
                            refreshConnection();
                        }
                    }
                };
                getPreferences().registerOnSharedPreferenceChangeListener(roamingPrefListener);
                return null;
            }
        });
    }

    /**
     * Return instance of the class
     *
     * @return instance of the class
     * @deprecated
     */
    @Deprecated
    public static final ConnectivityStateReceiver getInstance() {
        return Application.getInstance().getService(ConnectivityStateReceiver.class);
    }

    public boolean isDataAllowed() {
        boolean isWifiOnly = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                mContext.getResources().getString(R.string.setting_wifi_only_pref_key), false);
        // With Wi-Fi only set, a connected mobile network still yields false.
        return isWifiOnly ? isWifiConnected() : isValidConnection();
    }

    /**
     * Determine whether WI-FI network is available
     */
    public boolean isWifiConnected() {
        NetworkInfo wfr = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // The Wi-Fi network must be both available and connected.
        if (wfr != null && wfr.isAvailable() && wfr.isConnected()) {
            Logger.d(TAG, "WIFI network available");
            return true;
        }
        Logger.d(TAG, "No WIFI network available");
        return false;
    }

    /**
     * Runs queued tasks and notifies listeners once a usable connection is available
     */
    private void onConnectionAvailable() {
        runQueuedTasks();
        notifyConnectListeners();
    }

    public synchronized void startListening() {
        // Together with the listening flag, this synchronized check registers the receiver only
        // once across repeated calls.
        if (!listening) {
            mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs pending tasks right away instead of waiting for the next connectivity
            // broadcast.
            refreshConnection();
            listening = true;
        }
    }

    @SuppressWarnings("unused")
    public synchronized void stopListening() {
        if (listening) {
            mContext.unregisterReceiver(this);
            // Also clears any notification posted under this id.
            mNotificationManager.cancel(R.id.notification_in_roaming);
            listening = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isValidConnect = false;
        // A true extra means no connectivity. Without the extra, the state is computed from the
        // active network.
        if (intent.hasExtra("noConnectivity")) { // we have a "noConnectivity" flag in the extras
            isValidConnect = !intent.getBooleanExtra("noConnectivity", false); // extract the flag
        } else {
            Logger.d(TAG, "Could not find intent's extra:noConnectivity");
            isValidConnect = isValidConnection();
        }

        // Only a change from false to true refreshes, so repeated connected broadcasts don't rerun
        // tasks or listeners.
        if (isValidConnect && !wasConnected) {
            refreshConnection();
        }
        wasConnected = isValidConnect;
    }

    private void refreshConnection() {
        // Called from onReceive, startListening and roaming-preference changes. It does nothing
        // when the connection is not valid.
        if (isValidConnection()) {
            onConnectionAvailable();
        }
    }

    private boolean isValidConnection() {
        // If the lookup throws, result stays true and the connection is treated as valid.
        boolean result = true;
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Example: a connected roaming mobile network is valid only when the roaming
            // preference is true, while a connected Wi-Fi network never counts as roaming.
            result = (networkInfo != null && networkInfo.isConnected() && (!isRoaming() || isRoamingDataAllowed())) ? true
                    : false;
        } catch (Exception ex) {
            Logger.e(TAG, "isValidConnect() - exception is thrown! " + ex);
        }
        return result;
    }

    /**
     * Check whether current device setting is set to allow data usage in roaming
     */
    public boolean isRoamingDataAllowed() {
        return getPreferences().getBoolean(mContext.getString(R.string.setting_data_in_roaming), false);
    }

    public boolean isRoaming() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // Only a connected mobile network can report roaming. Any other type, or no active
        // network, gives false.
        boolean result = (null != netInfo && netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo
                .isConnected()) ? netInfo.isRoaming() : false;
        return result;
    }

    /**
     * Listener registered for signal strength updates
     */
    private final class PhoneSignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            // Stays null until the first update arrives.
            signalStrength = strength;
        }
    }

    public SignalStrength getSignalStrength() {
        return signalStrength;
    }

    public void enqueueTask(Runnable task) {
        // The task is queued first and runs only if data is currently allowed. Otherwise it waits
        // for the next onConnectionAvailable.
        taskQueue.offer(task);
        runQueuedTasks();
    }

    private void runQueuedTasks() {
        // Both checks gate submission, so an empty queue or a disallowed connection submits
        // nothing.
        if (isDataAllowed() && !taskQueue.isEmpty()) {
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(tasksRunner);
        }
    }

    private void notifyConnectListeners() {
        if (isDataAllowed()) {
            Set<NetworkConnectListener> listeners = null;
            synchronized (connectListeners) {
                // Listeners are called on a copy taken under the lock, so they may add or remove
                // listeners during the callback. The HashSet copy does not keep registration
                // order.
                listeners = new HashSet<NetworkConnectListener>(connectListeners);
            }

            for (NetworkConnectListener listener : listeners) {
                Logger.d(TAG,
                        "runConnectListenerSet() - calling listener: " + listener.getClass().getSimpleName()
                                + listener);
                listener.onConnected(mContext);
            }
        }
    }

    private SharedPreferences getPreferences() {
        if (null == mPreferences) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        return mPreferences;
    }

    public void addConnectListener(NetworkConnectListener listener) {
        synchronized (connectListeners) {
            connectListeners.add(listener);
        }
    }

    public boolean removeConnectListener(NetworkConnectListener listener) {
        synchronized (connectListeners) {
            // Returns false when the listener was not registered.
            return connectListeners.remove(listener);
        }
    }
}
