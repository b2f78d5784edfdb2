package com.evririo.lockscreen.userConsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.go.R;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Okio;

/**
 * With the user's consent (ON) the configuration request carries the installed apps, encrypted
 * with the configured password as iv:mac:ciphertext; without it, no list is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsListSyncerTest {

    private final MockWebServer server = new MockWebServer();
    private final Application app = Application.getInstance();

    @Before
    public void setUp() throws Exception {
        server.start();
        CustomizationManager.getInstance(app).putString(CustomizationConnector.PARAM_SERVER_URL,
                server.url("/config").toString());
        app.getSettings().installedAppsSettings.encryptionPassword.set("consent-secret");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs one configuration sync and returns the "apps" parameter it sent. */
    private String syncAndReadApps() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        CustomizationConnector.getInstance(app).fetchCustomization(null);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("the configuration request was sent", request);
        String form = "gzip".equals(request.getHeader("Content-Encoding"))
                ? Okio.buffer(Okio.source(new GZIPInputStream(request.getBody().inputStream()))).readUtf8()
                : request.getBody().readUtf8();
        return HttpUrl.parse("http://localhost/?" + form).queryParameter("apps");
    }

    @Test
    public void consentSendsTheEncryptedAppList() throws Exception {
        app.getSettings().installedAppsSettings.installedAppsState.set(OnOffAsk.ON);

        String apps = syncAndReadApps();

        assertNotNull(apps);
        assertEquals("iv:mac:ciphertext", 3, apps.split(":").length);
        String plain = AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(apps),
                AesCbcWithIntegrity.generateKeyFromPassword("consent-secret",
                        app.getString(R.string.installed_apps_encrypt_salt)));
        assertTrue(plain, plain.contains(":" + app.getPackageName()));
    }

    @Test
    public void noListWithoutConsent() throws Exception {
        app.getSettings().installedAppsSettings.installedAppsState.set(OnOffAsk.OFF);

        assertNull(syncAndReadApps());
    }
}
