/*
 * Keeps the remote customization params in two SharedPreferences files, one active and one
 * passive, and hands them out through PluginPreferences. updateParams writes the new set into the
 * passive file, posts both the new and the old values to every observer on the UI handler, and
 * then commitPendingParams swaps the two files. It broadcasts all active values as
 * "action_config_changed" and stores the swapped file names in the default preferences so a
 * restart opens the same roles. Settings bound through attachSetting are updated from the same
 * observer callbacks.
 */
package com.evririo.lockscreen.customization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Observable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.plugins.PluginPreferences;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.Resource;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single instance is kept in a static field. The observer list is guarded by its own lock, while
 * the loading and dirty flags are static booleans used without a lock.
 */
public class CustomizationManager extends Observable implements PluginPreferences {
    private static final String TAG = CustomizationManager.class.getSimpleName();

    public interface ParamsObserver {
        /**
         * Callback that notifies on params change.
         *
         * @param newParams
         *            The changed params (key->value)
         * @param oldParams
         *            The prev params (key->value)
         */
        void onParamsChanged(Map<String, String> newParams, Map<String, String> oldParams);
    }

    // singleton instance
    private static CustomizationManager instance = null;
    // for loading params
    private Context context = null;
    // for determining pref file name to store params in
    private String activeParamsName = null;
    /**
     * The two names trade places on each commit; on first run they default to "env_params" for
     * active and "env_params_passive" for passive.
     */
    private String passiveParamsName = null;
    // Lock to prevent repetitive updates
    private static boolean isLoading = false;
    // mark that there is a pending passive update to activate.
    private static boolean isDirty = false;
    // pref keys related
    private SharedPreferences defaultPrefs;
    // active and pending sharedprefs state
    private SharedPreferences activePrefs;
    private SharedPreferences passivePrefs;
    protected final ArrayList<ParamsObserver> mObservers = new ArrayList<>();
    private final Handler uiHandler = ExecutorsController.INSTANCE.UI_THREAD;

    @Override
    public void registerObserver(Object obj) {
        // The Observable contract passes Object, so anything other than a ParamsObserver fails
        // here with ClassCastException.
        addChangeListener((ParamsObserver) obj);
    }

    @Override
    public void unregisterObserver(Object obj) {
        removeChangeListener((ParamsObserver) obj);
    }

    private CustomizationManager(Context context) {
        this.context = context;
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.activeParamsName = this.defaultPrefs.getString("active_params", "env_params");
        this.passiveParamsName = this.defaultPrefs.getString("passive_params", "env_params_passive");
        this.activePrefs = context.getSharedPreferences(activeParamsName, Context.MODE_PRIVATE);
        Logger.d(TAG, "Name in active prefs file: " + activeParamsName);
        this.passivePrefs = context.getSharedPreferences(passiveParamsName, Context.MODE_PRIVATE);
    }

    /**
     * The context from the first call is kept and used for all later preference access and
     * broadcasts; later contexts are ignored.
     */
    public static PluginPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CustomizationManager(context);
        }
        return instance;
    }

    /**
     * Runs on SERIAL_EXECUTOR, so each broadcast is sent after the commit that asked for it has
     * returned.
     */
    private void sendConfigChangedBroadcast(final Map<String, ?> params) {
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "CustomizationManager - run() - start.. sending ACTION_CONFIGURATION_CHANGED intent ");
                Intent intent = new Intent("action_config_changed");
                for (String key : params.keySet()) {
                    // The cast holds because every value this class writes to either params file
                    // is a String.
                    intent.putExtra(key, (String) params.get(key));
                    Logger.d(TAG, "broadcasting key: " + key + "; value: " + (String) params.get(key));
                }

                // The intent also reaches receivers of an app in stopped state, and setPackage
                // limits delivery to this app's own receivers, such as the delay and icon
                // receivers that match this action.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        });
    }

    @Override
    public String getString(final String setterName, String defaultValue) {
        // Reads only the active file, so values written by updateParams become visible here only
        // after commitPendingParams swaps the files.
        return activePrefs.getString(setterName, defaultValue);
    }

    @Override
    public void putString(final String setterName, String value) {
        // Writes straight into the active file, without notifying observers or sending a
        // broadcast; UrlRevertHandler uses this to set "server_url".
        SharedPreferences.Editor editor = activePrefs.edit();
        editor.putString(setterName, value);
        editor.apply();
    }

    @Override
    public <T, S extends Resource<T>> S attachSetting(final S setting, final String settingKey) {
        // A new anonymous observer is made on each call, so the duplicate check never rejects it.
        // No reference is kept to remove it later; only unregisterAll drops it.
        addChangeListener(new ParamsObserver() {
            @Override
            public void onParamsChanged(
                    Map<String, String> newParams,
                    Map<String, String> oldParams) {
                if (newParams.containsKey(settingKey)) {
                    // Only keys present in the new set are applied; a key that was removed
                    // upstream leaves the setting at its current value.
                    setting.set(setting.parse(newParams.get(settingKey)));
                }
            }
        });
        return setting;
    }


    /**
     * Update the params with the recieved params.
     *
     * @param params
     *            The params for update
     */
    public void updateParams(@Nullable final Map<String, String> params) {
        try {
            // A null set is ignored, and a call that arrives while another is loading returns at
            // once without queuing.
            if (params == null || isLoading) {
                return;
            }

            // The old values are read before the passive file is cleared. If an earlier set is
            // still pending (dirty), that pending set is the newest and counts as old; otherwise
            // the active file does.
            final Map<String, ?> sourceParams = isDirty ? passivePrefs.getAll() : activePrefs.getAll();
            isLoading = true;

            // The passive file is cleared first, so it holds exactly the new set and no keys left
            // over from earlier.
            final SharedPreferences.Editor editor = passivePrefs.edit();
            editor.clear();
            for (final String key : params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();

            // Marks the passive file as newer than the active one; commitPendingParams checks this
            // flag before it swaps.
            isDirty = true;

            // Observers are notified only after the passive prefs hold the new values
            notifyObservers(params, (Map<String, String>) sourceParams);

            // Called right after notifying, so in this path the swap always follows a successful
            // write.
            commitPendingParams();

        } catch (Exception ex) {
            Logger.e(TAG, "Got Error loading new values.\nError: " + ex.getMessage(), ex);
            // After an error the flag is cleared, so a partly written passive file is never
            // swapped in later.
            isDirty = false;
        } finally {
            // The lock is released on every path, including early exceptions, so the next update
            // is not blocked forever.
            isLoading = false;
        }
    }

    private void notifyObservers(final Map<String, String> params, Map<String, String> sourceParams) {
        List<ParamsObserver> listeners;

        synchronized (mObservers) {
            // Observers are copied under the lock, so callbacks can add or remove observers
            // without changing the loop. Each callback runs later on the UI handler, possibly
            // after the files have been swapped.
            listeners = Lists.newArrayList(mObservers);
        }
        for (final ParamsObserver paramsObserver : listeners) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    paramsObserver.onParamsChanged(params, sourceParams);
                }
            });
        }
    }

    /**
     * Does nothing unless updateParams has marked a pending set.
     */
    public void commitPendingParams() {
        if (isDirty) {
            isDirty = false;
            // After the swap the active file holds the new params and the passive file holds the
            // previous ones, which the next update clears.
            SharedPreferences tempPrefs = passivePrefs;
            passivePrefs = activePrefs;
            activePrefs = tempPrefs;

            // Every active value is broadcast, not only the changed keys.
            sendConfigChangedBroadcast(activePrefs.getAll());

            // The names are swapped in memory at once but stored on QUEUE_EXECUTOR, so a restart
            // opens the file that is active now.
            swapActivePassiveNames();
        }
    }

    private void swapActivePassiveNames() {
        String tmpActiveParamsName = activeParamsName;
        activeParamsName = passiveParamsName;
        passiveParamsName = tmpActiveParamsName;

        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putString("active_params", activeParamsName);
                editor.putString("passive_params", passiveParamsName);

                editor.apply();
            }
        });
    }

    @Override
    public void addChangeListener(ParamsObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }

        synchronized (mObservers) {
            // Registering the same observer twice throws instead of adding a second entry.
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.add(observer);
        }
    }

    @Override
    public void removeChangeListener(ParamsObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }

        synchronized (mObservers) {
            int index = mObservers.indexOf(observer);
            // Removing an observer that is not registered does nothing.
            if (index != -1) {
                mObservers.remove(index);
            }
        }
    }

    @Override
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }
}
