/*
 * Persists dynamic drawer data in two OrmLite tables and keeps the icons as PNG files in a private
 * app directory. On construction it moves entries from the legacy store into the database, then
 * deletes duplicate rows per starter name. Stored rows hold a raw id, while getOrCreateId hands
 * out that id plus 1000 for names that are not predefined RSS keys, and storeData subtracts 1000
 * again before saving. Icon files are named by a kind prefix plus the starter name.
 */
package com.evririo.lockscreen.plugins.dynamic;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.RssPluginId;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.start.server.recommender.model.DrawerData;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link DynamicDataStore}, based on OrmLite.
 */
public class OrmDynamicDataStore implements DynamicDataStore {

    private final static String TAG = OrmDynamicDataStore.class.getSimpleName();

    private final Context context;
    /**
     * Drawer rows are looked up by their starterName column, and each row's originator is kept
     * separately through generalSetterDao.
     */
    final Dao<EnrichedDrawerData, String> drawerDataDao;
    final Dao<GeneralSetter, String> generalSetterDao;

    public OrmDynamicDataStore(Application applicationContext) {
        final Span span = Span.getNullSpan();
        context = applicationContext;
        drawerDataDao = applicationContext.getPersistencyManager().getDao(EnrichedDrawerData.class);
        generalSetterDao = applicationContext.getPersistencyManager().getDao(GeneralSetter.class);
        // Migration runs before duplicate removal, so rows added by migration are deduplicated
        // too, and both steps need the two DAOs assigned above.
        migrateFromOldRepo();
        eliminateDuplicates();
        span.done();
    }

    void eliminateDuplicates() {
        final Span span = Span.getNullSpan();
        final List<EnrichedDrawerData> datas = getAllData();
        final Map<String, EnrichedDrawerData> duplicates = new HashMap<>(datas.size());
        int totalDeleted = 0;
        for (EnrichedDrawerData data : datas) {
            final EnrichedDrawerData existing = duplicates.get(data.getStarterName());
            // Among rows with the same starter name, the one with the highest drawer id stays, and
            // on a tie the earlier one stays. For ids 3 then 5 under one name, 3 is kept first,
            // then 5 replaces it in the map and 3 is deleted.
            final boolean keepExisting = existing != null && existing.getDrawerId() >= data.getDrawerId();

            if (!keepExisting) duplicates.put(data.getStarterName(), data);

            try {
                totalDeleted += drawerDataDao.delete(keepExisting ? data : existing);
            } catch (SQLException e) {
                Logger.d(TAG, "getOrCreateId", e);
            }
        }

        span.done();
        Logger.logFormatted(TAG, "eliminateDuplicates: totalDeleted=%s execTime=%s", totalDeleted, span.getDuration());
    }

    /**
     * migration from the old repository implementation
     */
    private void migrateFromOldRepo() {
        final Span span = Span.getNullSpan();
        final LegacyDataStore legacyDynamicRepository = new LegacyDataStore(context);
        for (EnrichedDrawerData oldSetter : legacyDynamicRepository.getAllData()) {
            if (oldSetter == null) {
                Logger.w(TAG, "migrateFromOldRepo: old setter is null - skipped");
                continue;
            }
            // old repo ids carry an offset of 1000
            oldSetter.setDrawerId(oldSetter.getDrawerId() - 1000);

            Logger.logFormatted(TAG, "migrateFromOldRepo - store: setter=%s", oldSetter);

            // storeData assigns the drawer id through getOrCreateId for this starter name,
            // creating a database row for it if none exists yet.
            storeData(oldSetter.getStarterName(), oldSetter);
        }

        // The legacy store is cleared once every entry has been handed to storeData, so an entry
        // whose store failed is not retried later.
        legacyDynamicRepository.clear();
        span.done();
    }

    /**
     * @return -1 if couldn't find
     */
    @Override
    public int getOrCreateId(String starterName) {
        final Span span = Span.getNullSpan();
        // A predefined RSS key returns its enum id directly, with no 1000 offset and no database
        // row.
        int id = findRssPluginId(starterName); // predefined RSS plugins have fixed ids

        if (id == -1) {
            try {
                DrawerData data;
                // Creates a row for the name and queries again until one is found; for a name
                // whose row has drawerId 7, the result is 1007.
                do{
                    data = getSetter(starterName);
                    if(data != null){
                        break;
                    }
                    drawerDataDao.create(new EnrichedDrawerData(starterName));
                }while (true);

                id = data.getDrawerId() + 1000;
            } catch (SQLException e) {
                // On a database error the id stays -1.
                Logger.d(TAG, "getOrCreateId", e);
            }
        }

        span.done();
        Logger.logFormatted(TAG, "getOrCreateId: starterName=%s id=%s", starterName, id);
        return id;
    }

    private int findRssPluginId(String starterName) {
        final Span span = Span.getNullSpan();
        int id = -1;
        for (RssPluginId rssPluginId : RssPluginId.values()) {
            if (rssPluginId.getKey().equals(starterName)) {
                id = rssPluginId.getId();
                break;
            }
        }
        span.done();
        return id;
    }

    @Override
    public void storeData(String starterName, EnrichedDrawerData drawerData) {
        final Span span = Span.getNullSpan();
        try {
            final int drawerId = getOrCreateId(starterName);
            // For example, when getOrCreateId returns 1007 the row is saved with drawerId 7; the
            // originator setter is saved before the drawer row.
            drawerData.setDrawerId(drawerId - 1000);
            generalSetterDao.createOrUpdate(drawerData.getOriginator());
            drawerDataDao.createOrUpdate(drawerData);
        } catch (SQLException e) {
            Logger.e(TAG, "storeData", e);
        }
        span.done();
    }

    @Override
    public EnrichedDrawerData getSetter(String starterName) {
        final Span span = Span.getNullSpan();
        EnrichedDrawerData drawerData;
        try {
            drawerData = drawerDataDao.queryBuilder().where().eq("starterName", starterName).queryForFirst();
            if (drawerData != null) {
                // refresh fills the originator's fields from its own table instead of leaving only
                // what the drawer row holds.
                generalSetterDao.refresh(drawerData.getOriginator());
            }
            Logger.logFormatted(TAG, "getSetter: starterName=%s drawerData=%s", starterName, drawerData);
        } catch (SQLException e) {
            Logger.e(TAG, "getSetter", e);
            drawerData = null;
        } finally {
            span.done();
        }
        return drawerData;
    }

    @Override
    public boolean isDynamic(ILockScreenPlugin plugin) {
        return plugin instanceof DynamicStarter;
    }

    @Override
    public boolean storeIcons(String starterName, Bitmap settingsIcon, Bitmap expandedIcon, Bitmap collapsedIcon) {
        // An empty name, or no icons at all, returns false without touching any file.
        if (TextUtils.isEmpty(starterName) || (settingsIcon == null && expandedIcon == null && collapsedIcon == null)) {
            return false;
        }

        int success = 0;
        int total = 0;

        if (settingsIcon != null) {
            total++;
            if (saveBitmapToFile("iconSettings_" + starterName, settingsIcon)) {
                success++;
            }
        }

        if (collapsedIcon != null) {
            total++;
            if (saveBitmapToFile("iconCollapsed_" + starterName, collapsedIcon)) {
                success++;
            }
        }

        if (expandedIcon != null) {
            total++;
            if (saveBitmapToFile("iconExpanded_" + starterName, expandedIcon)) {
                success++;
            }
        }

        // True only when each supplied icon was written: with two icons and one failed write,
        // total is 2 and success 1, so the result is false.
        return (total == success);
    }

    @Nullable
    @Override
    public Bitmap getExpandedIcon(String starterName) {
        return loadIcon("iconExpanded_" + starterName);
    }

    @Nullable
    @Override
    public Bitmap getCollapsedIcon(String starterName) {
        return loadIcon("iconCollapsed_" + starterName);
    }

    @Nullable
    @Override
    public Bitmap getSettingsIcon(String starterName) {
        return loadIcon("iconSettings_" + starterName);
    }

    @Nullable
    private Bitmap loadIcon(String starterName) {
        // The argument is the whole file prefix, such as iconExpanded_ plus the starter name, and
        // the file is looked for in the same dynamicIcons directory that saveBitmapToFile writes
        // to.
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("dynamicIcons", Context.MODE_PRIVATE);
        File myImageFile = new File(directory, starterName + ".png");
        Bitmap bitmap;

        if (myImageFile.exists()) {
            try {
                Picasso picasso = BitmapResolver.getInstance().getPicasso();
                // Picasso's get loads on the calling thread and throws IOException on failure,
                // which is logged and turned into null.
                bitmap = picasso.load(myImageFile).get();
                return bitmap;
            } catch (IOException e) {
                Logger.w(TAG, "getSavedExpandedIcon: ", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent icon writes on this store run one at a time; an existing
     * file with the same name is overwritten.
     */
    private synchronized boolean saveBitmapToFile(String fileName, Bitmap bitmap) {
        boolean success = false;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("dynamicIcons", Context.MODE_PRIVATE);
        File myFile = new File(directory, fileName + ".png");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            success = true;
        } catch (Exception e) {
            Logger.e(TAG, "saveBitmapToFile", e);
        } finally {
            // The stream is flushed and closed even when compression threw.
            if(fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Logger.e(TAG, "saveBitmapToFile", e);
                }
            }
        }
        return success;
    }

    @Override
    public List<EnrichedDrawerData> getAllData() {
        final Span span = Span.getNullSpan();
        try {
            // A query error is logged and an empty list is returned, so callers such as
            // eliminateDuplicates then see no rows.
            return drawerDataDao.queryForAll();
        } catch (SQLException e) {
            Logger.logException(TAG, e);
        } finally {
            span.done();
        }
        return Collections.emptyList();
    }
}
