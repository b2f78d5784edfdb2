package com.evririo.lockscreen.plugins.statusbarnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSwipeListenerTest {

    private final List<Object> removed = new ArrayList<>();

    private NotificationSwipeListener.SwipeCallback callback(final boolean clearable) {
        return new NotificationSwipeListener.SwipeCallback() {
            @Override
            public boolean shouldAnimateChild(Object item) {
                return clearable;
            }

            @Override
            public void removeNotificationView(View view, Object item) {
                removed.add(item);
            }
        };
    }

    private boolean swipe(NotificationSwipeListener listener, View view, float distance) {
        long time = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 50, 0));
        boolean consumed = false;
        for (int step = 1; step <= 4; step++) {
            consumed |= listener.onTouch(view, MotionEvent.obtain(time, time + step * 100,
                    MotionEvent.ACTION_MOVE, 10 + distance * step / 4, 50, 0));
        }
        consumed |= listener.onTouch(view, MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP,
                10 + distance, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return consumed;
    }

    private View row() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        parent.addView(view, new FrameLayout.LayoutParams(400, 100));
        activity.setContentView(parent);
        view.layout(0, 0, 400, 100);
        return view;
    }

    @Test
    public void swipingAClearableRowOverHalfItsWidthRemovesIt() {
        View view = row();
        assertTrue(swipe(new NotificationSwipeListener(view, "sms", callback(true)), view, 300));
        assertEquals(1, removed.size());
        assertEquals("sms", removed.get(0));

        View other = row();
        assertTrue(swipe(new NotificationSwipeListener(other, "short", callback(true)), other, 100));
        assertEquals("a short swipe slides back", 1, removed.size());
        assertEquals(0f, other.getTranslationX(), 0.01f);

        View fixed = row();
        assertFalse(swipe(new NotificationSwipeListener(fixed, "ongoing", callback(false)), fixed, 300));
        assertEquals("a row that can't be cleared stays", 1, removed.size());
    }
}
