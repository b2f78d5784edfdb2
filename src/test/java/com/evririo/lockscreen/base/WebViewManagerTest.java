package com.evririo.lockscreen.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView timers (one set for the whole process) run while anything that shows web content
 * holds them, and pause when the last holder lets go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewManagerTest.TimersWebView.class)
public class WebViewManagerTest {

    private static final List<String> timers = new ArrayList<>();

    @Implements(WebView.class)
    public static class TimersWebView extends ShadowWebView {
        @Implementation
        protected void pauseTimers() {
            timers.add("pause");
        }

        @Implementation
        protected void resumeTimers() {
            timers.add("resume");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timersFollowTheHolders() {
        WebViewManager manager = WebViewManager.getInstance();
        Object screen = new Object();
        Object banner = new Object();

        manager.addHolder(screen);
        idle();
        manager.addHolder(banner);
        manager.removeHolder(screen);
        idle();
        assertEquals("[resume]", timers.toString());

        manager.removeHolder(banner);
        manager.removeHolder(banner);
        idle();
        assertEquals("[resume, pause]", timers.toString());
    }
}
