/*
 * Persists ExternalPluginSetter objects keyed by package name in the default SharedPreferences as
 * one JSON document, with an in-memory HashMap as the working copy. The constructor reads the JSON
 * once. put and remove change the map and then rewrite the whole document, while every read is
 * served from the map alone. JSON that Gson cannot parse is treated as an empty store.
 */
package com.evririo.lockscreen.plugins.external;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.ObjectStore;
import com.evririo.start.server.recommender.model.ExternalPluginSetter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ExternalPluginSetterStore implements ObjectStore<ExternalPluginSetter, String> {

    private final Map<String, ExternalPluginSetter> setterCache = new HashMap<>();

    private final SharedPreferences preferences;

    public ExternalPluginSetterStore(Context context) {
        Preconditions.checkNotNull(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (ExternalPluginSetter setter : loadSetters()) {
            // Entries are keyed by each setter's package name, and a later duplicate replaces an
            // earlier one.
            setterCache.put(setter.getPackageName(), setter);
        }
    }

    private Collection<ExternalPluginSetter> loadSetters() {
        String json = preferences.getString("ExternalPluginSetters", "{}");
        List<ExternalPluginSetter> setters;
        try {
            setters = new Gson().fromJson(json, ExternalPluginSetters.class).getMembers();
        } catch (JsonSyntaxException e) {
            // Malformed stored JSON is discarded instead of failing construction; the next put or
            // remove overwrites it.
            setters = Collections.emptyList();
        }
        return setters;
    }

    @Override
    public void put(String name, ExternalPluginSetter setter) throws DAOException {
        // The caller's name becomes the key; it is not re-read from the setter.
        setterCache.put(name, setter);
        persistSetters();
    }

    @Override
    public ExternalPluginSetter get(String key, ObjectFactory<ExternalPluginSetter, String> objectFactory) throws DAOException {
        ExternalPluginSetter setter = setterCache.get(key);
        // With no factory a missing key throws DAOException("not found"). A setter built by the
        // factory is returned but not cached or persisted.
        if (setter == null) {
            if (objectFactory == null) {
                throw new DAOException("not found");
            }
            setter = objectFactory.create(key);
        }
        return setter;
    }

    @Override
    public Collection<ExternalPluginSetter> getAll() throws DAOException {
        // Returns a copy, so callers can iterate while the map changes. Setters that are equal
        // under different keys collapse into one element.
        return new HashSet<>(setterCache.values());
    }

    private void persistSetters() throws DAOException {
        ExternalPluginSetters setters = new ExternalPluginSetters();
        setters.setMembers(Lists.newArrayList(setterCache.values()));
        Gson serializer = new Gson();
        String json = serializer.toJson(setters);
        // apply() commits to memory at once and writes to disk in the background.
        preferences.edit().putString("ExternalPluginSetters", json).apply();
    }

    @Override
    public boolean contains(String name) throws DAOException {
        return setterCache.containsKey(name);
    }

    @Override
    public void remove(String name) throws DAOException {
        // Rewrites preferences only when a key was actually present.
        if (setterCache.remove(name) != null) {
            persistSetters();
        }
    }

}
