package com.evririo.lockscreen.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Unlocking by gesture: a swipe up over a third of the lock screen, unless a starter took the
 * gesture over; and in the full-screen theme mode a drag of the lock icon to the right.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnlockGestureTest {

    private LockerActivity locker;
    private View root;
    private long downTime;

    @Before
    public void showLockScreen() {
        final Application app = Application.getInstance();
        locker = Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root = locker.findViewById(R.id.main_layout);
    }

    @Test
    public void swipeUpOverAThirdUnlocks() {
        swipe(root, 160, 440, 160, 440 - 140);
        assertFalse("a short swipe does not unlock", locker.isFinishing());

        swipe(root, 160, 440, 160, 440 - 200);
        assertTrue(locker.isFinishing());
    }

    @Test
    public void swipeThatAStarterTakesOverDoesNotUnlock() throws Exception {
        final SliderChild starter = lowestStarter();
        final int y = starter.getY() + LockerActivity.getSliderPanel().getScrollOffset() + starter.getIconHeight() / 2;

        swipe(root, 20, y, 20, y - 250);

        assertFalse(locker.isFinishing());
    }

    @Test
    public void fullScreenLockIconDraggedRightUnlocks() {
        locker.themeToFullScreenMode();
        shadowOf(Looper.getMainLooper()).idle();
        final View button = locker.findViewById(R.id.theme_fullscreen_unlock_btn);
        assertNotNull(button);
        final int[] at = new int[2];
        button.getLocationInWindow(at);
        final int x = at[0] + button.getWidth() / 2;
        final int y = at[1] + button.getHeight() / 2;

        swipe(root, x, y, root.getWidth() / 4, y);
        assertFalse("released before a third of the width", locker.isFinishing());

        swipe(root, x, y, root.getWidth() * 3 / 4, y);
        assertTrue(locker.isFinishing());
    }

    private void swipe(View view, int fromX, int fromY, int toX, int toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    private void touch(View view, int action, int x, int y) {
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        final MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void anIconChildWithoutADrawableIsMeasuredAndDrawn() {
        final ClickableIconChild icon = new ClickableIconChild(locker, null, true, R.id.unlock_item_right);
        icon.onMeasure(320, 470);
        icon.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Waits until the starters are built and shown (off the UI thread, maybe more than once) and
     * stay, then returns the lowest one on the screen.
     */
    private SliderChild lowestStarter() throws Exception {
        final Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        SliderChild lowest = null;
        int unchanged = 0;
        for (int i = 0; i < 200 && unchanged < 10; i++) {
            Thread.sleep(50);
            for (int f = 0; f < 5; f++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                SurfaceView.getInstance().draw(new Canvas(frame));
            }
            final SliderPanel panel = LockerActivity.getSliderPanel();
            SliderChild found = null;
            for (ILockScreenPlugin plugin : PluginsController.getDefaultInstance().getPluginList()) {
                final SliderChild child = panel.findChildByPluginId(plugin.getPluginId());
                if (child != null && child.getY() + child.getIconHeight() <= root.getHeight()
                        && (found == null || child.getY() > found.getY())) {
                    found = child;
                }
            }
            unchanged = found != null && found == lowest ? unchanged + 1 : 0;
            lowest = found;
        }
        assertNotNull(lowest);
        return lowest;
    }
}
