package com.evririo.lockscreen.plugins.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.dynamic.DynamicPluginAttributes;
import com.evririo.lockscreen.plugins.webview.config.WebUrlGroup;
import com.evririo.lockscreen.plugins.webview.config.WebUrlStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A web starter shows one page per enabled URL that the server gives it, in screen order; the user switches
 * pages off in its settings, and that choice outlives the next server update (plan §6.4).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {

    private static final String URLS = "{\"news\":{\"setters\":["
            + "{\"name\":\"c\",\"url\":\"http://localhost:8080/c\",\"title\":\"C\",\"screen\":2},"
            + "{\"name\":\"a\",\"url\":\"http://localhost:8080/a\",\"title\":\"A\",\"screen\":0},"
            + "{\"name\":\"b\",\"url\":\"http://localhost:8080/b\",\"title\":\"B\",\"screen\":1}]}}";

    private final Application app = Application.getInstance();

    private static void setUrls(Application app) {
        Map<String, WebUrlGroup> urls = new Gson().fromJson(URLS, new TypeToken<Map<String, WebUrlGroup>>() {
        }.getType());
        WebViewPlugin.setUrls(app, urls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String screens(WebViewPlugin plugin) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < plugin.getScreenCount(LockerActivity.PluginViewType.Slider); i++) {
            titles.append(plugin.getScreenInfo(i));
        }
        return titles.toString();
    }

    @Test
    public void pagesFollowTheEnabledUrlsInScreenOrderAndKeepTheUsersChoice() throws Exception {
        WebViewPlugin plugin = new WebViewPlugin(app, new DynamicPluginAttributes("news", "News", "", false));
        PluginsController.getDefaultInstance().addPlugin("news", plugin);
        setUrls(app);
        assertEquals("ABC", screens(plugin));

        Intent settings = plugin.getSettingsIntent();
        assertNotNull("more than one page to choose from", settings);
        ActivityController<WebViewSettingsActivity> controller =
                Robolectric.buildActivity(WebViewSettingsActivity.class, settings).setup();
        ListView list = controller.get().findViewById(R.id.configs_list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        ((CheckBox) first.findViewById(R.id.plugin_enable)).performClick();
        controller.pause();
        for (int i = 0; i < 100 && WebUrlStore.getInstance(app).getActiveConfigs("news").size() == 3; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 50 && !"BC".equals(screens(plugin)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("the pages follow the enabled URLs", "BC", screens(plugin));

        setUrls(app);
        assertEquals("a server update keeps the page the user switched off", "BC", screens(plugin));
        assertEquals(3, WebUrlStore.getInstance(app).getConfigs("news").size());
    }
}
