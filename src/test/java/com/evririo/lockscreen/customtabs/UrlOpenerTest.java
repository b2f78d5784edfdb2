package com.evririo.lockscreen.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import com.evririo.lockscreen.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A link opens in the browser that handles it: in a Custom Tab when that browser offers them,
 * else as a plain view intent; the listener gets the browser's code.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlOpenerTest {

    private final Application app = Application.getInstance();
    private final Uri uri = Uri.parse("https://example.com/page");
    private final List<String> codes = new ArrayList<>();

    private void installBrowser(String pkg, boolean customTabs) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        if (customTabs) {
            ComponentName service = new ComponentName(pkg, pkg + ".Tabs");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        }
    }

    private Intent open() {
        UrlOpener opener = new UrlOpener(app, false);
        opener.setListener(new UrlOpener.UrlOpenListener() {
            @Override
            public void onUrlOpened(String browserCode) {
                codes.add(browserCode);
            }

            @Override
            public boolean isReportEnabled() {
                return true;
            }
        });
        opener.openUrl(uri);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linkOpensInTheBrowser() throws Exception {
        installBrowser("com.example.browser", false);

        Intent started = open();

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getData());
        assertEquals(new ComponentName("com.example.browser", "com.example.browser.Main"), started.getComponent());
        assertEquals(1, codes.size());
    }

    @Test
    public void browserWithCustomTabsOpensATab() throws Exception {
        installBrowser("com.example.tabs", true);

        Intent started = open();

        assertEquals(uri, started.getData());
        assertEquals("com.example.tabs", started.getPackage());
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(1, codes.size());
    }

    @Test
    public void linkWithoutABrowserOpensNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).checkActivities(true);

        new UrlOpener(activity, false).openUrl(uri);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
