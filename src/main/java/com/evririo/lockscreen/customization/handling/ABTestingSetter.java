/*
 * Stores A/B testing key and value assignments in shared preferences and announces keys that lose
 * their last value. apply reads the comma-separated list of known keys under keysPreference and
 * the comma-separated values stored under the test key. It adds the value when the setter is
 * enabled or removes it when disabled, writes both lists back, then broadcasts the removed keys.
 * getTestingEntries reads the same preferences to list every known key with its stored values.
 */
package com.evririo.lockscreen.customization.handling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.evririo.start.server.recommender.model.ABTestingData;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ABTestingSetter extends BaseSetter<ABTestingData> {

    private static final String TAG = ABTestingSetter.class.getSimpleName();
    private final SharedPreferences preferences;

    @NonNull
    private final Context context;

    public ABTestingSetter(@NonNull final Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    @VisibleForTesting
    ABTestingSetter(@NonNull final Context context, @NonNull SharedPreferences preferences) {
        super(ABTestingData.class, "AB_TESTING");
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    protected void apply(@NonNull final ABTestingData testingData, @NonNull final GeneralSetter setter) throws ExecutionException {

        // Known test keys are kept as one CSV string; when the preference is unset, the
        // empty-string default is split instead.
        final List<String> keys = CustomizationConnector.splitCsv(preferences.getString("keysPreference", ""));

        final String key = testingData.getKey();
        // A disabled setter never adds the key, but its value list is still written back below
        // even when the key was unknown.
        if(setter.isEnable() && !keys.contains(key)) {
            keys.add(key);
        }

        final String value = testingData.getValue();
        final List<String> values = CustomizationConnector.splitCsv(preferences.getString(key, ""));

        final Collection<String> removedKeys = new HashSet<>();

        if (setter.isEnable()) {
            if (!values.contains(value)) {
                values.add(value);
                Logger.d(TAG, "Added Key: " + key + "," + "Value: " + value);
            }
        } else {
            // disable
            if (values.contains(value)) {
                values.remove(value);
                // The key is dropped from the key list and reported only when its last value goes.
                // For example, values a,b with b disabled keep the key, while values b with b
                // disabled remove it.
                if (values.isEmpty()) {
                    keys.remove(key);
                    removedKeys.add(key);
                }
                Logger.d(TAG, "Removed Key: " + key + "," + "Value: " + value);
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("keysPreference", CustomizationConnector.joinCsv(keys));
        // After the last value is removed, this stores the joined empty list rather than deleting
        // the key's preference.
        editor.putString(key, CustomizationConnector.joinCsv(values));

        editor.apply();

        // The broadcast is sent on every apply, carrying an empty list when no key was removed.
        broadcastRemovedKeys(removedKeys);

    }

    private void broadcastRemovedKeys(final Collection<String> removedKeys) {
        final Intent intent = new Intent("com.evririo.lockscreen.AB_TESTING_CHANGED");
        intent.putStringArrayListExtra("extra_removed_keys",
                new ArrayList<>(removedKeys));
        context.sendBroadcast(intent);
    }

    @NonNull
    public List<NameValuePair> getTestingEntries() {
        final List<NameValuePair> values = new ArrayList<>();
        for (final String key : CustomizationConnector.splitCsv(preferences.getString("keysPreference", ""))) {
            final String value = preferences.getString(key, "");
            if (TextUtils.isEmpty(value)) {
                values.add(new KeyValueEntry(key, value));
            } else {
                // Non-empty stored values are returned with their final character cut off.
                values.add(new KeyValueEntry(key,value.substring(0, value.length() - 1)));
            }
        }
        return values;
    }
}
