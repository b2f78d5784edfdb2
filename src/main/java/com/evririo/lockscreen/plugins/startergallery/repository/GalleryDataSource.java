/*
 * Defines how gallery items are read: a call for the whole list and a call for one item by id.
 * Each is returned as a DataCall that can fail with DataAccessException.
 */
package com.evririo.lockscreen.plugins.startergallery.repository;

import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.plugins.startergallery.model.GalleryItem;

import java.util.List;

public interface GalleryDataSource {
    DataCall<List<GalleryItem>, DataAccessException> getItems();

    DataCall<GalleryItem, DataAccessException> getItem(String id);
}
