package com.evririo.lockscreen.appservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.cache.StringSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The partner ids live in data2.xml in the app's files: a new id is written there, and a later
 * start takes the ids from the file before the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerStoreTest {

    private final Application app = Application.getInstance();
    private final File file = app.getFileStreamPath("data2.xml");

    private void awaitFileWith(String text) throws Exception {
        for (int i = 0; i < 100 && !(file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath())).contains(text)); i++) {
            Thread.sleep(100);
        }
        assertTrue(file.exists());
    }

    @Test
    public void idsSurviveInTheFile() throws Exception {
        StringSettings settings = app.getSettings().iconCache;
        String preloadPartner = app.getAppServices().getPreloadPartner();
        app.getAppServices().setPartnerId("partner-42");
        assertEquals("partner-42", app.getAppServices().getPartnerId());
        awaitFileWith("partner-42");

        settings.partnerId.set("other");
        settings.preloadPartner.set("other");
        PartnerStore restarted = new PartnerStore(app);
        assertEquals("partner-42", restarted.getPartnerId());
        assertEquals(preloadPartner, restarted.getPreloadPartner());
    }

    @Test
    public void withoutTheFileTheSettingsAreUsedAndWritten() throws Exception {
        file.delete();
        app.getSettings().iconCache.partnerId.set("from-settings");
        PartnerStore store = new PartnerStore(app);
        assertEquals("from-settings", store.getPartnerId());
        awaitFileWith("from-settings");
    }
}
