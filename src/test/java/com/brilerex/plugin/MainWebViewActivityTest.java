package com.brilerex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.WebBasedConfigurationHandler;
import com.evririo.lockscreen.go.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-app browser opens the URL of its intent (extra or data) with the device parameters, hands store and
 * external links to other apps, and closes on the app's shut-down broadcast or without a URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MainWebViewActivityTest {

    private final Application app = Application.getInstance();

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private MainWebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(MainWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void theUrlOfTheIntentIsLoadedWithDeviceParametersUntilTheShutDownBroadcast() throws Exception {
        Intent intent = MainWebViewActivity.buildLaunchIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8080/page?a=1&isExternal=false")), true, app);
        assertEquals(MainWebViewActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra(app.getString(R.string.in_app_browser_sender_param_name), "test");
        MainWebViewActivity activity = open(intent);
        WebView webView = activity.findViewById(R.id.webView);
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);

        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.startsWith("http://localhost:8080/page?a=1&"));
        assertFalse(loaded, loaded.contains("isExternal"));
        assertTrue("device parameters are added: " + loaded, Uri.parse(loaded).getQueryParameterNames().size() > 1);

        while (shadowOf(app).getNextStartedService() != null) {
            // services that the app started before
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "evririo-start://config?x=1");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WebBasedConfigurationHandler.class.getName(), service.getComponent().getClassName());
        assertEquals("config?x=1", service.getDataString());

        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent(app.getString(R.string.action_shut_down_web_activity)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeLinksGoToTheStoreAppAndNoUrlClosesTheBrowser() throws Exception {
        MainWebViewActivity activity = open(new Intent(app, MainWebViewActivity.class)
                .putExtra(app.getString(R.string.msg_action_url_param_name), "market://details?id=com.example"));
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example", store.getDataString());

        assertTrue(open(new Intent(app, MainWebViewActivity.class)).isFinishing());
    }
}
