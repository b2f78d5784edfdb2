package com.evririo.lockscreen.plugins.dynamic;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The store of dynamic drawer data that came before {@link OrmDynamicDataStore}: a JSON list of
 * the drawer data (drawer ids carrying the +1000 offset) in the "dynamic_repository" preferences.
 * It is only read once, to move its data, and then cleared.
 */
class LegacyDataStore {

    private static final String TAG = LegacyDataStore.class.getSimpleName();
    private static final String PREFS_NAME = "dynamic_repository";
    private static final String KEY_DATA = "drawer_data";

    private final SharedPreferences preferences;

    LegacyDataStore(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored data; empty when there is none or it can't be read
     */
    @NonNull
    List<EnrichedDrawerData> getAllData() {
        final String json = preferences.getString(KEY_DATA, null);
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            final List<EnrichedDrawerData> data = new Gson().fromJson(json,
                    new TypeToken<List<EnrichedDrawerData>>() { }.getType());
            return data == null ? new ArrayList<EnrichedDrawerData>() : data;
        } catch (JsonSyntaxException e) {
            Logger.w(TAG, "getAllData: unreadable legacy data", e);
            return new ArrayList<>();
        }
    }

    void clear() {
        preferences.edit().clear().apply();
    }
}
