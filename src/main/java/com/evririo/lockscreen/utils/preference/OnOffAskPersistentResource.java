/*
 * Presents a stored string setting as an OnOffAsk value. The enum constant's name is what sits in
 * the StringPreference, and reads and parses turn names back into constants. Any name that matches
 * no constant is read as OFF. Listeners on the string storage are adapted so they receive this
 * resource.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evririo.lockscreen.userConsent.OnOffAsk;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;

public class OnOffAskPersistentResource implements Resource<OnOffAsk> {
    private static final String TAG = OnOffAskPersistentResource.class.getSimpleName();
    private final StringPreference storage;

    @Override
    public OnOffAsk parse(String value) {
        return parseAsk(value);
    }

    @Override @NonNull
    public OnOffAsk get() {
        return readAsk();
    }

    @Override
    public void set(@NonNull OnOffAsk t) {
        writeAsk(t);
    }

    public OnOffAskPersistentResource(Context context, int storageKeyResId, OnOffAsk defaultValue) {
        // The default is stored by its constant name, so it converts back cleanly.
        final String settingsDefaultValue = defaultValue.name();
        storage = new StringPreference(context, storageKeyResId, settingsDefaultValue, DebouncedQueues.provisionedFilter);
    }

    @NonNull
    public OnOffAsk readAsk() {
        OnOffAsk onOffAsk;
        try {
            // A stored name that matches no constant, such as "maybe", throws
            // IllegalArgumentException and is replaced by OFF rather than failing.
            onOffAsk = OnOffAsk.valueOf(storage.get());
        } catch (IllegalArgumentException ex) {
            Log.i(TAG, "OnOffAskPersistentResource IllegalArgumentException: " + storage.get());
            onOffAsk = OnOffAsk.OFF;
        }
        return onOffAsk;
    }

    public void writeAsk(@NonNull OnOffAsk value) {
        final String settingsValue = value.name();
        storage.set(settingsValue);
    }

    @Override
    public void setListener(@Nullable final Listener<OnOffAsk> listener) {
        if (listener == null) {
            storage.setListener(null);
            return;
        }
        // Wraps the caller's listener so that change events name this resource, not the inner
        // string preference.
        storage.setListener(new Listener<String>() {
            @Override
            public void onChanged(@NonNull Resource<String> resource) {
                listener.onChanged(OnOffAskPersistentResource.this);
            }
        });
    }

    public OnOffAsk parseAsk(String value) {
        OnOffAsk onOffAsk;
        try {
            // The text goes through the string storage's own parsing before the enum lookup.
            onOffAsk = OnOffAsk.valueOf(storage.parseString(value));
        } catch (IllegalArgumentException ex) {
            Log.i(TAG, "OnOffAskPersistentResource IllegalArgumentException: ");
            onOffAsk = OnOffAsk.OFF;
        }
        return onOffAsk;
    }
}
