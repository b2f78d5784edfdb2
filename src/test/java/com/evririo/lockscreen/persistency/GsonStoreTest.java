package com.evririo.lockscreen.persistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.plugins.startergallery.model.GalleryItem;
import com.evririo.start.server.recommender.model.AbstractSetter;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server data kept by the app's store: an item parsed with the store's Gson goes into its table
 * and comes back whole, including the recommendations held as JSON text.
 */
@RunWith(RobolectricTestRunner.class)
public class GsonStoreTest {

    @Test
    public void galleryItemRoundTrip() {
        GsonStore store = Application.getInstance().getPersistencyManager();
        GalleryItem item = GsonStore.getGson().fromJson("{\"id\":\"g1\",\"title\":\"News\",\"visible\":true,"
                + "\"recommendationResponse\":{\"environment\":{\"mcc\":\"425\"},\"recommendations\":["
                + "{\"type\":\"GeneralSetter\",\"name\":\"s1\",\"dataType\":\"PARTNER_ID\",\"data\":{\"id\":\"p\"}},"
                + "{\"type\":\"Unknown\",\"name\":\"s2\"}]}}", GalleryItem.class);

        RuntimeExceptionDao<GalleryItem, String> dao = store.getDaoProvider(GalleryItem.class).get();
        dao.createOrUpdate(item);
        GalleryItem read = dao.queryForId("g1");

        assertEquals("News", read.getTitle());
        assertEquals("425", read.getRecommendationResponse().getEnvironment().get("mcc"));
        AbstractSetter setter = read.getRecommendationResponse().getRecommendations().iterator().next();
        assertEquals(1, read.getRecommendationResponse().getRecommendations().size());
        assertEquals("PARTNER_ID", ((GeneralSetter) setter).getDataType());
        assertEquals("{\"id\":\"p\"}", ((GeneralSetter) setter).getData());
        assertNull(dao.queryForId("g2"));
    }
}
