/*
 * Holds one set-of-strings setting, gcmSenderIds, built by stringSetPreferenceFromArray from a key
 * string id, the R.array.gcm_sender_ids string array as default, and the shared registry.
 */
package com.evririo.lockscreen.cache;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;

import java.util.Set;

public final class GcmSettings extends SettingsBase {
    public final Resource<Set<String>> gcmSenderIds
            = PreferenceFactory.stringSetPreferenceFromArray(getContext(),
            R.string.gcm_sender_ids_key, R.array.gcm_sender_ids,getSettings());

    GcmSettings(@NonNull Context context, ResourceRegistry settings) {
        super(context,settings);
    }
}
