package com.evririo.lockscreen.plugins.search.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.evririo.lockscreen.plugins.search.SearchProviders;
import com.evririo.lockscreen.plugins.search.suggestions.Suggestion;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchDatabaseTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // the database is a process-wide singleton; each test has its own application
        Field instance = SearchDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void historyCountsRepeatsOnceAndMatchesByPrefixIgnoringCase() {
        SearchDatabase db = SearchDatabase.getInstance(context);

        assertTrue(db.recordQuery("Weather "));
        assertTrue(db.recordQuery("weather"));
        assertTrue(db.recordQuery("news"));

        List<Suggestion> matching = db.getHistoryMatching("WEA");
        assertEquals(1, matching.size());
        assertEquals("Weather", matching.get(0).getQuery());
        assertEquals(2, db.getRecentHistory().size());

        assertTrue(db.clearHistory());
        assertTrue(db.getRecentHistory().isEmpty());
        assertFalse("already empty", db.clearHistory());
    }

    @Test
    public void aQueryWithAPercentSignIsRecordedAsItsOwnRow() {
        SearchDatabase db = SearchDatabase.getInstance(context);

        assertTrue(db.recordQuery("100 juice"));
        assertTrue(db.recordQuery("100% juice"));

        assertEquals(2, db.getRecentHistory().size());
    }

    @Test
    public void searchGoesToTheDefaultWebProviderUntilAnotherIsStored() {
        SearchProviderEntity fallback = SearchProviders.getProviderEntity(context);
        assertEquals(SearchProviderEntity.ProviderName.WEB, fallback.getProviderName());
        assertTrue(fallback.getProviderParams().contains("%s"));

        SearchProviderEntity stored = new SearchProviderEntity();
        stored.setName("video");
        stored.setTitle("Video search");
        stored.setProviderName(SearchProviderEntity.ProviderName.YAHOO);
        stored.setProviderParams("http://localhost/search?p=%s");
        stored.setEnabled(true);
        assertTrue(SearchDatabase.getInstance(context).saveProvider(stored));
        stored.setTitle("Videos");
        assertTrue("saved again as an update", SearchDatabase.getInstance(context).saveProvider(stored));

        SearchProviderEntity chosen = SearchProviders.getProviderEntity(context);
        assertEquals("video", chosen.getName());
        assertEquals("Videos", chosen.getTitle());
        assertEquals(1, SearchProviders.getAllProviders(context).size());

        // handed to the search screen as a parcel
        Parcel parcel = Parcel.obtain();
        chosen.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SearchProviderEntity received = SearchProviderEntity.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(SearchProviderEntity.ProviderName.YAHOO, received.getProviderName());
        assertEquals("http://localhost/search?p=%s", received.getProviderParams());
        assertTrue(received.isEnabled());
    }
}
