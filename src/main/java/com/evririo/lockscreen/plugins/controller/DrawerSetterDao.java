/*
 * Keeps DrawerSetter objects in a concurrent in-memory map keyed by an extractor-supplied id, and
 * mirrors the whole map into the default SharedPreferences as one JSON array string. The
 * constructor loads the stored array once, so the map starts with the persisted setters; after
 * that, reads are served only from memory. Each put that changes a value, and each remove that
 * finds its key, rewrites the full array with an asynchronous apply().
 */
package com.evririo.lockscreen.plugins.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.utils.AbstractObjectStore;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.ObjectStore;
import com.evririo.start.server.recommender.model.DrawerSetter;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository that keeps setters in memory and persists them as JSON in
 * {@link SharedPreferences} under a given key.
 */
class DrawerSetterDao extends AbstractObjectStore<DrawerSetter>
{
    /**
     * <code>Type</code> of <code>Collection&lt;DrawerSetter&gt;</code> used for
     * deserializing the stored setters.
     */
    private static final Type COLLECTION_TYPE = new TypeToken<Collection<DrawerSetter>>()
    {
    }.getType();

    /**
     * One Gson instance serves every load and save; a built Gson instance can be shared between
     * threads.
     */
    private static final Gson GSON = new Gson();

    public static final ObjectStore.ObjectFactory<DrawerSetter, String> STRING_FACTORY = new ObjectStore.ObjectFactory<DrawerSetter, String>()
    {
        @Override
        public DrawerSetter create(final String json)
        {
            return createSetter(json);
        }

        private DrawerSetter createSetter(final String json)
        {
            return null;
        }
    };

    /**
     * Keys setters by their name. When this extractor is passed to the constructor, two stored
     * setters with the same name collapse into one map entry.
     */
    public static final DrawerSetterDao.IdExtractor<DrawerSetter> NAME_KEY_FUNCTION = new DrawerSetterDao.IdExtractor<DrawerSetter>()
    {
        @Override
        public String extractId(final DrawerSetter object)
        {
            return extractName(object);
        }

        public String extractName(final DrawerSetter starterObject)
        {
            return starterObject.getName();
        }
    };

    /**
     * ConcurrentHashMap lets reads run without a lock. It rejects null keys and null values, so an
     * extractor that returns null makes the constructor throw.
     */
    private final Map<String, DrawerSetter> setters = new ConcurrentHashMap<>();

    private final SharedPreferences prefs;
    private final String prefKey;

    private final IdExtractor<DrawerSetter> keyFunction;

    /**
     * Constructor.
     *
     * @param ctx
     *            {@link Context} used for accessing
     *            {@link SharedPreferences}, cannot be <code>null</code>
     * @param keyFunction
     *            {@link IdExtractor} used for creating unique setter
     *            keys, cannot be <code>null</code>
     * @param prefKey
     *            the key used for storing setters in {@link SharedPreferences},
     *            cannot be <code>null</code>
     * @throws NullPointerException
     *             if any of the arguments is <code>null</code>
     */
    public DrawerSetterDao(final Context ctx, final DrawerSetterDao.IdExtractor<DrawerSetter> keyFunction, final String prefKey)
    {
        super(keyFunction);

        this.prefKey = Preconditions.checkNotNull(prefKey);
        this.keyFunction = Preconditions.checkNotNull(keyFunction);

        Preconditions.checkNotNull(ctx);

        // Uses the app's default shared preferences file, so prefKey must not collide with other
        // keys stored there.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Entries are loaded in stored order. If two entries produce the same key, the later one
        // wins.
        for (final DrawerSetter starter : loadFromPrefs())
        {
            setters.put(keyFunction.extractId(starter), starter);
        }
    }

    @Override
    public boolean contains(final String setterKey) throws DAOException
    {
        return setters.containsKey(setterKey);
    }

    @Override
    public DrawerSetter get(final String setterKey, final ObjectStore.ObjectFactory<DrawerSetter, String> factory)
            throws DAOException
    {
        // For a missing key, the method throws DAOException when no factory is given. With a
        // factory, it returns the factory's result, but that result is not added to the map.
        DrawerSetter setter = setters.get(setterKey);

        if (setter == null)
        {
            if (factory == null)
                throw new DAOException("not found");
            setter = factory.create(setterKey);
        }

        return setter;
    }

    @Override
    public Collection<DrawerSetter> getAll() throws DAOException
    {
        // Returns a snapshot copy, so callers can change the returned list without touching the
        // map.
        return new ArrayList<>(setters.values());
    }

    @Override
    public void remove(final String setterKey) throws DAOException
    {
        // Only a removal that actually finds the key writes to preferences; removing an absent key
        // does nothing.
        if (setters.remove(setterKey) != null)
            saveToPrefs();
    }

    @Override
    public void put(final String setterKey, final DrawerSetter setter) throws DAOException
    {
        // The previous value is compared with equals, so putting an equal setter again skips the
        // write, while a first put (previous value null) always saves. A null setter makes
        // ConcurrentHashMap throw NullPointerException, and nothing is stored.
        if (!setter.equals(setters.put(setterKey, setter)))
        {
            saveToPrefs();
        }
    }

    private Collection<DrawerSetter> loadFromPrefs()
    {
        // A missing preference reads as an empty JSON array. Malformed JSON is treated as having
        // no stored setters, so construction does not fail.
        final String asStr = prefs.getString(prefKey, "[]");
        Collection<DrawerSetter> coll;
        try
        {
            coll = GSON.fromJson(asStr, COLLECTION_TYPE);
        }
        catch (final JsonSyntaxException e)
        {
            coll = Collections.emptyList();
        }

        return coll;
    }

    /**
     * Synchronized so that concurrent writers build and store their snapshots one at a time. Each
     * snapshot is taken from the live map and therefore includes every change made before it.
     */
    private synchronized void saveToPrefs() throws DAOException
    {
        final String json = GSON.toJson(new ArrayList<>(setters.values()));
        prefs.edit().putString(prefKey, json).apply();
    }


}
