package com.evririo.lockscreen.customization;

import android.app.job.JobScheduler;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.RecordingJobScheduler;
import com.evririo.lockscreen.agent.UpgradeService;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.LivescreenIntentService;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.external.GenericExternalPlugin;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.plugins.webview.config.WebUrlStore;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.start.server.recommender.model.GeneralSetter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A sync with the configuration server (CustomizationService runs it): the answer's environment
 * becomes the params, each setter reaches the part of the app that handles its kind, and a failed
 * sync turns zipped requests off or reverts the server URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class CustomizationConnectorTest {

    private static final String RESPONSE = "{\"environment\": {\"envrefresh\": \"12\"},"
            + " \"recommendations\": ["
            + "  {\"type\": \"GeneralSetter\", \"name\": \"partner\", \"dataType\": \"PARTNER_ID\", \"enable\": true,"
            + "   \"data\": {\"id\": \"p-42\"}},"
            + "  {\"type\": \"GeneralSetter\", \"name\": \"web\", \"dataType\": \"DRAWER\", \"enable\": true,"
            + "   \"data\": {\"starterName\": \"web_news\", \"starterTitle\": \"News\", \"starterDescription\": \"d\"}},"
            + "  {\"type\": \"ExternalPluginSetter\", \"name\": \"ext\", \"packageName\": \"com.example.plugin\","
            + "   \"title\": \"Ext\", \"contentTitle\": \"t\", \"contentText\": \"x\", \"enable\": true,"
            + "   \"iconUrl\": \"SERVER/icon\", \"imageUrl\": \"SERVER/image\", \"actionUrl\": \"SERVER/action\"},"
            + "  {\"type\": \"OnOffApp\", \"name\": \"com.evririo.lockscreen.plugins.search\", \"enable\": false}"
            + " ],"
            + " \"urls\": {\"web_news\": {\"setters\": [{\"starterName\": \"web_news\", \"name\": \"page\","
            + "   \"url\": \"SERVER/page\", \"title\": \"Page\"}]}}}";

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Application app() {
        return Application.getInstance();
    }

    private String pointAtServer() {
        final String url = server.url("/config").toString();
        CustomizationManager.getInstance(app()).putString(CustomizationConnector.PARAM_SERVER_URL, url);
        return url;
    }

    @Test
    public void syncAppliesTheEnvironmentAndHandsEachSetterToItsHandler() throws Exception {
        pointAtServer();
        final String base = server.url("").toString().replaceAll("/$", "");
        server.enqueue(new MockResponse().setBody(RESPONSE.replace("SERVER", base)));

        assertTrue(CustomizationConnector.getInstance(app()).fetchCustomization(null));

        final RecordedRequest request = server.takeRequest();
        assertEquals("/config/false", request.getPath());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        assertEquals("12", CustomizationManager.getInstance(app()).getString("envrefresh", null));
        // GeneralSetter with a handler (PARTNER_ID)
        assertEquals("p-42", app().getAppServices().getPartnerId());
        // GeneralSetter "DRAWER": a web starter, with the pages the answer brings for it
        final PluginsController controller = PluginsController.getDefaultInstance();
        assertTrue(controller.getPluginByKey("web_news") instanceof WebViewPlugin);
        assertEquals(base + "/page", WebUrlStore.getInstance(app()).getConfigs("web_news").get(0).getUrl());
        // ExternalPluginSetter of an app that is not installed: a server-only starter
        assertTrue(controller.getPluginByKey("com.example.plugin/dummy") instanceof GenericExternalPlugin);
        // OnOffApp: the plugin states go to LivescreenIntentService
        assertNotNull(shadowOf(app().getSystemService(JobScheduler.class))
                .getPendingJob(LivescreenIntentService.JOB_ID));
    }

    @Test
    public void malformedGzipTurnsZippedRequestsOff() {
        pointAtServer();
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 400 MALFORMED_GZIP"));
        assertTrue(app().getSettings().settingsCache.zipRequestsEnabled.get());

        assertFalse(CustomizationConnector.getInstance(app()).fetchCustomization(null));

        assertFalse(app().getSettings().settingsCache.zipRequestsEnabled.get());
    }

    @Test
    public void repeatedFailuresRevertToTheDefaultUrlOnlyWhenItVerifies() throws Exception {
        app().getSettings().customizationSettings.badUrlFailuresThreshold.set(1);
        app().getSettings().customizationSettings.badUrlPeriodDays.set(0);
        final String badUrl = pointAtServer();
        final CustomizationConnector connector = CustomizationConnector.getInstance(app());
        final String defaultUrl = app().getString(com.evririo.lockscreen.go.R.string.config_customization_server_url_default_value);

        // the default server (localhost:8080) does not answer: the URL stays
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertFalse(connector.fetchCustomization(null));
        assertFalse(connector.fetchCustomization(null));
        assertEquals(badUrl, CustomizationManager.getInstance(app()).getString(CustomizationConnector.PARAM_SERVER_URL, null));

        // it answers with a valid configuration: the default comes back
        final MockWebServer defaultServer = new MockWebServer();
        defaultServer.enqueue(new MockResponse().setBody("{\"environment\": {}}"));
        defaultServer.start(InetAddress.getByName("localhost"), 8080);
        try {
            server.enqueue(new MockResponse().setResponseCode(500));
            assertFalse(connector.fetchCustomization(null));
            assertEquals("/config/suid/*/first/false?verify=true", defaultServer.takeRequest().getPath());
        } finally {
            defaultServer.shutdown();
        }
        assertEquals(defaultUrl, CustomizationManager.getInstance(app()).getString(CustomizationConnector.PARAM_SERVER_URL, null));
    }

    @Test
    public void serverSettingTakesEffectAfterTheSettingWasRead() throws Exception {
        assertFalse(app().getSettings().setters.inAppUpgradeEnabled.get());
        final Thread sync = new Thread(() -> CustomizationConnector.getInstance(app()).applySetters(Arrays.asList(
                new GeneralSetter("settings", "SETTINGS", "{\"in_app_upgrade_enabled_key\":true}", true, true),
                new GeneralSetter("upgrade", "SILENT_UPGRADE", upgradeOffer(), true, true)), false));
        sync.start();
        sync.join();

        assertNotNull(RecordingJobScheduler.take(UpgradeService.class));
    }

    @Test
    public void serverSettingOfARowOnTheSettingsScreenKeepsItsValueThere() {
        // as in a new process: PreferenceFactory keeps the default preferences of the JVM's first test
        ReflectionHelpers.setStaticField(PreferenceFactory.class, "defaultPreferences",
                PreferenceManager.getDefaultSharedPreferences(app()));
        final String key = app().getString(R.string.setting_hide_status_bar);
        CustomizationConnector.getInstance(app()).applySetters(Collections.singletonList(
                new GeneralSetter("settings", "SETTINGS", "{\"" + key + "\":true}", true, true)), false);

        final PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(key, false));
    }

    @Test
    public void syncAppliesTheSettersInTheServersOrder() throws Exception {
        // the setting on, the offer, the setting off again: only in this order is each sync's offer accepted
        final String settings = "{\"type\": \"GeneralSetter\", \"name\": \"settings_%1$b\", \"dataType\": \"SETTINGS\","
                + " \"enable\": %1$b, \"data\": {\"in_app_upgrade_enabled_key\": true}}";
        final String answer = "{\"environment\": {}, \"recommendations\": [" + String.format(settings, true) + ","
                + " {\"type\": \"GeneralSetter\", \"name\": \"upgrade\", \"dataType\": \"SILENT_UPGRADE\", \"enable\": true,"
                + " \"data\": " + upgradeOffer() + "}, " + String.format(settings, false) + "]}";
        for (int sync = 1; sync <= 5; sync++) {
            pointAtServer();    // the answer's environment replaces the params, the server URL too
            server.enqueue(new MockResponse().setBody(answer));
            assertTrue(CustomizationConnector.getInstance(app()).fetchCustomization(null));
            assertNotNull("offer of sync " + sync, RecordingJobScheduler.take(UpgradeService.class));
        }
    }

    private String upgradeOffer() {
        return "{\"version_name\":\"2.0\",\"available_version\":" + (app().getAppInfo().getVersionCode() + 1)
                + ",\"wifi_only\":false,\"upgrade_direct_url\":\"" + server.url("/update.apk") + "\"}";
    }
}
