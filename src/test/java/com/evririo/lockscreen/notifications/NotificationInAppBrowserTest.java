package com.evririo.lockscreen.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J15 and J16: the in-app browser that a card without a target starter opens, and its reader, which pages
 * through its controller.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationInAppBrowserTest {

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCardWithoutAStarterOpensItsStoryAndBackClosesTheReader() {
        // The intent that the cards' openWithoutPlugin builds; targetStarter is null without a starter.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationInAppBrowser.class);
        intent.putExtra("data_source_url_bundle_key", "https://feed.example/playbuzz");
        intent.putExtra("start_url_bundle_key", "https://example.com/story");
        intent.putExtra("notification_source_bundle_key", NotificationDAO.Source.PLAYBUZZ);
        intent.putExtra("notification_name_bundle_key", "quiz");
        intent.putExtra("plugin_id_bundle_key", (String) null);

        NotificationInAppBrowser browser = Robolectric.buildActivity(NotificationInAppBrowser.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(browser.isFinishing());
        WebView page = findWebView(browser.getWindow().getDecorView());
        assertNotNull("the reader shows a page", page);
        assertEquals("https://example.com/story", shadowOf(page).getLastLoadedUrl());

        browser.onBackPressed();
        assertTrue("back on the first page hides the reader", browser.isFinishing());
    }
}
