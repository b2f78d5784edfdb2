package com.evririo.lockscreen.ui.sliderPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.sliderPlugin.scroller.RecyclingScroller;
import com.evririo.lockscreen.ui.slidingmenu.SlidingMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The starters on the lock screen: a drag opens one and its content shows, a drag back closes it,
 * with the open and close reports, and its plugin hears both; a tap only hints; a long press and a
 * drop on the trash can turns the starter's plugin off; a pause that closes the menu or a starter
 * leaves the lock screen lit until it is back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StarterPanelTest {

    private ActivityController<LockerActivity> lockScreen;
    private SurfaceView surface;
    private SliderPanel panel;
    private SliderChild starter;
    private final Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    private long downTime;

    @Before
    public void showLockScreen() throws Exception {
        final Application app = Application.getInstance();
        lockScreen = Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The starters are built off the UI thread, maybe more than once as plugins load, and each
        // build shows them in 800 ms: wait until the same starters stay.
        surface = SurfaceView.getInstance();
        int unchanged = 0;
        for (int i = 0; i < 200 && unchanged < 10; i++) {
            Thread.sleep(50);
            frames(5);
            final SliderChild third = thirdStarter();
            unchanged = third != null && third == starter ? unchanged + 1 : 0;
            starter = third;
        }
        assertNotNull(starter);
        panel = LockerActivity.getSliderPanel();
        ShadowLog.clear();
    }

    private static SliderChild thirdStarter() {
        final SliderPanel panel = LockerActivity.getSliderPanel();
        if (panel != null) {
            for (ILockScreenPlugin plugin : PluginsController.getDefaultInstance().getPluginList()) {
                final SliderChild child = panel.findChildByPluginId(plugin.getPluginId());
                if (child != null && child.getY() == 2 * child.getIconHeight()) {
                    return child;
                }
            }
        }
        return null;
    }

    @Test
    public void startersAreDrawnDownTheLeftEdge() throws Exception {
        // A plugin's update may rebuild the starters while this runs, and a rebuild shows them
        // again in 800 ms: the screen is drawn until each starter in sight has its icon.
        String missing = "";
        for (int i = 0; i < 50 && missing != null; i++) {
            Thread.sleep(50);
            frames(10);
            missing = null;
            final SliderPanel current = LockerActivity.getSliderPanel();
            for (ILockScreenPlugin plugin : PluginsController.getDefaultInstance().getPluginList()) {
                final SliderChild child = current.findChildByPluginId(plugin.getPluginId());
                final int y = child == null ? -1
                        : child.getY() + current.getScrollOffset() + child.getIconHeight() / 2;
                if (y >= 0 && y < frame.getHeight() && frame.getPixel(child.getIconWidth() / 2, y) == 0) {
                    missing = plugin.getPluginId();
                }
            }
        }
        assertNull("no icon drawn for " + missing, missing);
    }

    @Test
    public void dragOpensTheStarterAndDragBackClosesIt() {
        final int y = starter.getY() + panel.getScrollOffset() + starter.getIconHeight() / 2;
        final int contentColor = pixel(200, y + starter.getIconHeight() * 2);

        open(starter);

        assertEquals(SliderChild.State.Expanded, starter.getState());
        assertTrue(panel.isActive());
        assertNotEquals("the content is drawn", contentColor, pixel(200, y + starter.getIconHeight() * 2));
        assertTrue(reported("Plugin actions:Open:" + starter.getPlugin().getPluginId()));

        close(starter);

        assertTrue(starter.isCollapsed());
        assertFalse(panel.isActive());
        assertTrue(reported("Plugin actions:Close:" + starter.getPlugin().getPluginId()));
    }

    @Test
    public void tapOnTheIconDoesNotOpenIt() {
        final int y = starter.getY() + panel.getScrollOffset() + starter.getIconHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, 20, y);
        touch(MotionEvent.ACTION_UP, 20, y);
        frames(60);

        assertTrue(starter.isCollapsed());
        assertNull(panel.getActiveChild());
        assertFalse(reported("Plugin actions:Open:"));
    }

    @Test
    public void starterDroppedOnTheTrashIsTurnedOff() {
        final int y = starter.getY() + panel.getScrollOffset() + starter.getIconHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, 20, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PluginSettings.isPluginEnabled(Application.getInstance(), starter.getPlugin()));

        final int trashX = 160;
        final int trashY = (int) (470 * 0.9f);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, 20 + (trashX - 20) * i / 10, y + (trashY - y) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, trashX, trashY);
        frames(60);

        assertFalse(PluginSettings.isPluginEnabled(Application.getInstance(), starter.getPlugin()));
        assertNull(panel.findChildByPluginId(starter.getPlugin().getPluginId()));
    }

    @Test
    public void starterGalleryFillsItsPagesWhileItsStarterIsOpen() throws Exception {
        ILockScreenPlugin gallery = null;
        for (ILockScreenPlugin plugin : PluginsController.getDefaultInstance().getPluginList()) {
            gallery = plugin instanceof StarterGalleryPlugin ? plugin : gallery;
        }
        final SliderChild child = panel.findChildByPluginId(gallery.getPluginId());
        final Field pagerField = StarterGalleryPlugin.class.getDeclaredField("mViewPager");
        pagerField.setAccessible(true);
        final ViewPager pager = (ViewPager) pagerField.get(gallery);

        open(child);
        assertNotNull("the gallery's pages are set", pager.getAdapter());
        close(child);
        assertNull(pager.getAdapter());
    }

    @Test
    public void lockScreenPausedWithTheMenuOrAStarterOpenStaysLitUntilItIsBack() throws Exception {
        final Window window = lockScreen.get().getWindow();
        final Field menuField = LockerActivity.class.getDeclaredField("slidingMenu");
        menuField.setAccessible(true);
        ((SlidingMenu) menuField.get(lockScreen.get())).showMenu(false);
        // A screen on top, such as the search screen, pauses the lock screen; its window still shows.
        lockScreen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertNotEquals("the menu closed by the pause", 0f, window.getAttributes().screenBrightness, 0f);
        lockScreen.resume();

        open(starter);
        lockScreen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertNotEquals("the starter closed by the pause", 0f, window.getAttributes().screenBrightness, 0f);
        lockScreen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("dimmed after the 30 s default from the resume", 0f, window.getAttributes().screenBrightness, 0f);
    }

    /** Drags the starter's icon from the left edge to the right: the starter opens. */
    private void open(SliderChild child) {
        final int y = child.getY() + panel.getScrollOffset() + child.getIconHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, 10, y);
        for (int x = 30; x <= 250; x += 20) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, 250, y);
        frames(60);
    }

    /**
     * The open starter moved to the top, its icon at the right edge of the content: dragging it
     * back closes the starter.
     */
    private void close(SliderChild child) {
        final int iconX = child.getX() + child.getIconWidth() / 2;
        final int iconY = child.getY() + panel.getScrollOffset() + child.getIconHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, iconX, iconY);
        for (int x = iconX - 20; x >= 10; x -= 20) {
            touch(MotionEvent.ACTION_MOVE, x, iconY);
        }
        touch(MotionEvent.ACTION_UP, 10, iconY);
        frames(200);
    }

    private void touch(int action, int x, int y) {
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        final MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Draws the lock screen's scene as the screen does, frame by frame. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            frame.eraseColor(0);
            surface.draw(new Canvas(frame));
        }
    }

    private int pixel(int x, int y) {
        frame.eraseColor(0);
        surface.draw(new Canvas(frame));
        return frame.getPixel(x, y);
    }

    private static boolean reported(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GA")) {
            if (item.msg.contains(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSingleProgressScrollerSlidesItsViewsAcrossTheWidth() {
        final RecyclingScroller scroller = new RecyclingScroller();
        scroller.setAdapter(new ArrayAdapter<>(Application.getInstance(), android.R.layout.simple_list_item_1,
                new String[]{"a"}));
        scroller.layout(400, 800);
        scroller.setScrollEnabled(false);
        scroller.setProgress(0.5f);
        final List<Float> moves = new ArrayList<>();
        scroller.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float x, float y) {
                moves.add(x);
                super.translate(x, y);
            }
        });
        // the first move places the item; later ones are the item's own drawing
        assertTrue("slid by part of the width: " + moves, moves.get(0) < -40);
    }
}
