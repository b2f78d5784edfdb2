/*
 * Keeps banner setters in memory keyed by id and mirrors them as one JSON array in the default
 * shared preferences under a caller-chosen key. The constructor loads the saved array once. After
 * that, reads come from the map, and each change that alters the map rewrites the whole array.
 */
package com.evririo.lockscreen.plugins.controller.banners;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.utils.AbstractObjectStore;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.ObjectStore;
import com.evririo.start.server.recommender.model.BannerSetter;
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
 * Banner storage in preferences
 */
public class BannerSettingsRepository extends AbstractObjectStore<BannerSetter> {
    private static final Type bannerListType = new TypeToken<Collection<BannerSetter>>(){}.getType();
    private static final Gson GSON = new Gson();
    public final Map<String, BannerSetter> banners = new ConcurrentHashMap<String, BannerSetter>();
    private final String prefsKey;
    private final SharedPreferences preferences;

    public BannerSettingsRepository(Context context, IdExtractor<BannerSetter> idExtractor, String prefsKey) {
        super(idExtractor);
        this.prefsKey = Preconditions.checkNotNull(prefsKey);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Collection<BannerSetter> savedBanners = loadFromPreferences();
        for (BannerSetter savedBanner : savedBanners) {
            // Each saved banner is keyed by its extracted id, so a later saved banner with the
            // same id replaces an earlier one.
            banners.put(idExtractor.extractId(savedBanner), savedBanner);
        }
    }

    @Override
    public boolean contains(String id) throws DAOException {
        return banners.containsKey(id);
    }

    @Override
    public void remove(String id) throws DAOException {
        if (banners.remove(id) != null) {
            saveToPreferences();
        }
    }

    @Override
    public BannerSetter get(String bannerId, ObjectStore.ObjectFactory<BannerSetter, String> factory) throws DAOException {
        BannerSetter result = null;
        for (BannerSetter banner : banners.values()) {
            // The requested id is used as a regular expression that a stored id must match in
            // full, and map iteration order is unspecified, so when several stored ids match,
            // which one wins is not fixed; a plain id such as banner1 matches only banner1.
            if (bannerId.matches(getIdExtractor().extractId(banner))) {
                result = banner;
                break;
            }
        }

        if(result == null){
            // With no match and no factory the lookup fails with DAOException; a factory's result
            // is returned but not stored.
            if(factory == null){
                throw new DAOException("no item with id " + bannerId + " was found");
            }
            result = factory.create(bannerId);
        }

        return result;
    }

    @Override
    public Collection<BannerSetter> getAll() throws DAOException {
        return new ArrayList<BannerSetter>(banners.values());
    }

    @Override
    public void put(String id, BannerSetter setter) throws DAOException {
        final BannerSetter prev = banners.put(id, setter);
        // A first put has prev null, which no setter equals under the equals contract, so it
        // saves; putting an equal setter again skips the write.
        if (!setter.equals(prev)) {
            saveToPreferences();
        }
    }

    private Collection<BannerSetter> loadFromPreferences(){
        // A missing key defaults to an empty JSON array, and malformed JSON also yields an empty
        // list, so a corrupt value starts the repository empty instead of failing construction.
        final String settingValue = preferences.getString(prefsKey, "[]");
        Collection<BannerSetter> loadedBanners;
        try {
            loadedBanners = GSON.fromJson(settingValue, bannerListType);
        } catch (JsonSyntaxException e) {
            loadedBanners = Collections.emptyList();
        }
        return loadedBanners;
    }

    public void saveToPreferences() throws DAOException {
        final ArrayList<BannerSetter> itemsToSave = new ArrayList<BannerSetter>(banners.values());
        final String settingValue = GSON.toJson(itemsToSave);
        // apply writes to disk in the background, so this returns before the data is persisted,
        // though later reads through the same preferences see it at once.
        preferences.edit().putString(
                prefsKey,
                settingValue
        ).apply();
    }
}
