package com.evririo.lockscreen.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.RecordingJobScheduler;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.io.InputStream;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The in-app upgrade: the server's upgrade offer makes the app download the new APK and hand it
 * to the system's installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class UpgradeServiceTest {

    private static final byte[] APK = {'P', 'K', 3, 4, 'n', 'e', 'w'};

    private final Application app = Application.getInstance();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void upgradesAllowed() throws Exception {
        server.start();
        RecordingJobScheduler.clear();
        app.getSettings().setters.inAppUpgradeEnabled.set(true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The configuration server's offer, applied as the config sync applies it. */
    private void offer(int version) throws Exception {
        String data = "{\"version_name\":\"2.0\",\"available_version\":" + version + ",\"wifi_only\":false,"
                + "\"upgrade_direct_url\":\"" + server.url("/update.apk") + "\"}";
        Thread sync = new Thread(() -> CustomizationConnector.getInstance(app).applySetters(
                Collections.singleton(new GeneralSetter("upgrade", "SILENT_UPGRADE", data, true, true)), false));
        sync.start();
        sync.join();
    }

    /** Runs an enqueued work of the service as JobIntentService would. */
    private void run(Intent work) {
        assertNotNull(work);
        Robolectric.buildService(UpgradeService.class).create().get().onHandleWork(work);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
        offer(app.getAppInfo().getVersionCode() + 1);

        run(RecordingJobScheduler.take(UpgradeService.class));
        assertEquals("/update.apk", server.takeRequest().getPath());
        run(RecordingJobScheduler.take(UpgradeService.class));

        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream apk = app.getContentResolver().openInputStream(installer.getData())) {
            byte[] read = new byte[APK.length];
            assertEquals(APK.length, apk.read(read));
            assertArrayEquals(APK, read);
        }
    }

    @Test
    public void sameVersionIsNotDownloaded() throws Exception {
        offer(app.getAppInfo().getVersionCode());
        Thread.sleep(500);
        assertEquals(0, RecordingJobScheduler.enqueued(UpgradeService.class).size());
        assertEquals(0, server.getRequestCount());
    }
}
