package com.evririo.lockscreen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.settings.ExternalSiteSetting;
import com.evririo.lockscreen.surface.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The promotion icon that a setter stores in the preferences: the lock screen builds it when it
 * resumes, draws it, and a tap opens its target once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayImageTest {

    private static final String TARGET = "https://promo.example.com/offer";

    private final MockWebServer server = new MockWebServer();
    private final Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    private SharedPreferences prefs;

    @Before
    public void storeOverlay() throws Exception {
        final Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.MAGENTA);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(png.toByteArray())));
        server.start();

        prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        prefs.edit()
                .putString("addOverlayImage_OVERLAY_IMAGE_ICON_PATH", server.url("/icon.png").toString())
                .putString("addOverlayImage_OVERLAY_IMAGE_LOCATION", "centerCenter")
                .putString("addOverlayImage_OVERLAY_IMAGE_SIZE", "MEDIUM")
                .putString("addOverlayImage_OVERLAY_STARTER_NAME", TARGET)
                .apply();
        // The target is an outside site: the user lets them in.
        new ExternalSiteSetting(Application.getInstance()).setEnabled(true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void iconFromThePreferencesShowsAndATapOpensItsTarget() throws Exception {
        final Application app = Application.getInstance();
        Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Point icon = null;
        for (int i = 0; i < 100 && icon == null; i++) {
            Thread.sleep(50);
            icon = find(Color.MAGENTA);
        }
        assertNotNull("the icon is drawn", icon);
        assertEquals("/icon.png", server.takeRequest().getPath());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops what the lock screen started on its own
        }

        tap(icon.x, icon.y);

        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(TARGET, opened.getDataString());
        assertTrue(prefs.getBoolean("OVERLAY_IMAGE_PRESSED", false));
        assertFalse(SurfaceView.getInstance().getDrawController().hasActiveOverlay());
    }

    @Test
    public void pressedIconIsNotBuiltAgain() throws Exception {
        prefs.edit().putBoolean("OVERLAY_IMAGE_PRESSED", true).apply();
        final Application app = Application.getInstance();
        Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, server.getRequestCount());
        assertFalse(SurfaceView.getInstance().getDrawController().hasActiveOverlay());
    }

    private Point find(int color) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        frame.eraseColor(0);
        SurfaceView.getInstance().draw(new Canvas(frame));
        for (int y = 0; y < frame.getHeight(); y += 2) {
            for (int x = 0; x < frame.getWidth(); x += 2) {
                if (frame.getPixel(x, y) == color) {
                    return new Point(x + 4, y + 4);
                }
            }
        }
        return null;
    }

    private static void tap(int x, int y) {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        final MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        SurfaceView.getInstance().dispatchTouchEvent(down);
        SurfaceView.getInstance().dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
