package com.evririo.lockscreen.ui.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void menuOpensFromCodeAndATapOnTheContentClosesIt() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        TextView content = new TextView(activity);
        activity.setContentView(content);

        SlidingMenu menu = new SlidingMenu(activity);
        menu.setBehindOffsetRes(R.dimen.banner_height);
        menu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.chooser_item);
        menu.setOnOpenListener(new SlidingMenu.OnMenuOpenListener() {
            @Override
            public void onOpen() {
                events.add("open");
            }

            @Override
            public void onMenuShown() {
                events.add("ignored");
            }
        });
        menu.setOnOpenedListener(new SlidingMenu.OnMenuOpenListener() {
            @Override
            public void onOpen() {
                events.add("ignored");
            }

            @Override
            public void onMenuShown() {
                events.add("shown");
            }
        });
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                events.add("closed");
            }
        });
        controller.setup();

        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        assertSame(menu, contentParent.getChildAt(0));
        assertSame("the activity's content slides in the menu", menu, content.getParent().getParent());

        menu.showMenu(false);
        assertTrue(menu.isMenuOpen());
        assertEquals(View.VISIBLE, menu.getMenu().getVisibility());
        assertEquals("[open, shown]", events.toString());

        // the content is pushed aside, leaving a strip of the behind offset at the right edge
        float x = menu.getWidth() - 5;
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(menu.isMenuOpen());
        assertEquals("[open, shown, closed]", events.toString());
    }
}
