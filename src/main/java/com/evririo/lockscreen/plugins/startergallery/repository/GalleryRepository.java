/*
 * Serves gallery items by combining a local ORMLite-backed store with a remote source built on
 * GalleryApi. For each request it builds both a local call and a remote call. It passes them to a
 * ConditionalCache that holds the local store's writer and an expiration condition, and the caller
 * gets back the DataCall that the cache returns. Item lookups and list lookups use separate
 * caches, but they share one condition.
 */
package com.evririo.lockscreen.plugins.startergallery.repository;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.dataaccess.DataAccessHelper;
import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.dataaccess.calls.LazyCall;
import com.evririo.lockscreen.dataaccess.source.ConditionalCache;
import com.evririo.lockscreen.dataaccess.source.DaoSource;
import com.evririo.lockscreen.dataaccess.source.DataSource;
import com.evririo.lockscreen.dataaccess.source.StoreSource;
import com.evririo.lockscreen.plugins.startergallery.model.GalleryItem;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

import java.util.List;

public class GalleryRepository implements GalleryDataSource {
    private final DataSource<GalleryItem> remoteSource;
    private final StoreSource<GalleryItem> localSource;
    private final ConditionalCache<GalleryItem> itemCache;
    private final ConditionalCache<List<GalleryItem>> listCache;

    /**
     * The local source is built first because both caches take its writers. The remote base URL is
     * read from the start-server settings when the repository is created.
     */
    public GalleryRepository(Application application) {
        localSource = createLocalSource(application);
        remoteSource = RemoteGalleryDataSource.create(application.getSettings().startServer.baseUrl.get(),
                application);
        // A single condition object is passed to both caches.
        ConditionalCache.Condition expirationCondition = DataAccessHelper.createCondition();
        itemCache = new ConditionalCache<>(localSource.getWriter(),
                expirationCondition);
        listCache = new ConditionalCache<>(localSource.getListWriter(), expirationCondition);
    }

    @NonNull
    private static StoreSource<GalleryItem> createLocalSource(Application application) {

        // The DAO for GalleryItem comes from the app's persistency manager and is wrapped as a
        // DataSource keyed by the item id.
        Dao dao = application.getPersistencyManager()
                .getDao(GalleryItem.class);

        return new DaoSource<>(dao);
    }

    @Override
    public DataCall<List<GalleryItem>, DataAccessException> getItems() {
        // The supplier defers building the local and remote list calls until LazyCall asks for
        // them. That includes the remote request, whose ApiRequest gathers identity and device
        // data.
        return new LazyCall<>(new Supplier<DataCall<List<GalleryItem>, DataAccessException>>() {
            @Override
            public DataCall<List<GalleryItem>, DataAccessException> get() {
                return fetchItems();
            }

            public DataCall<List<GalleryItem>, DataAccessException> fetchItems() {
                return listCache.chooseSource(
                        localSource.getAll(),
                        remoteSource.getAll());
            }
        });

    }

    @Override
    public DataCall<GalleryItem, DataAccessException> getItem(String id) {

        // Unlike getItems, both calls are built at once here, because the remote lookup only needs
        // the id in the URL path.
        return itemCache.chooseSource(
                localSource.getByKey(id),
                remoteSource.getByKey(id));
    }
}
