package com.evririo.lockscreen.ui.touchHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchGestureDetectorTest {

    private final List<String> events = new ArrayList<>();

    private TouchGestureDetector<String> newDetector() {
        TouchGestureDetector<String> detector = new TouchGestureDetector<>(RuntimeEnvironment.getApplication(), "item");
        detector.setClickListener(new ClickListener<String>() {
            @Override
            public void onClick(String controlled) {
                events.add("click " + controlled);
            }
        });
        detector.setScrollType(IGestureDetector.ScrollType.HORIZONTAL);
        detector.setScrollListener(new ScrollListener() {
            @Override
            public void onScroll(int distance) {
                events.add("scroll " + distance);
            }

            @Override
            public void onFling(int x, int y, int velocityX, int velocityY) {
                events.add("fling");
            }

            @Override
            public void onTouchDown() {
                events.add("down");
            }
        });
        return detector;
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void tapIsAClickOfTheControlledItem() {
        TouchGestureDetector<String> detector = newDetector();
        detector.onTouch(event(MotionEvent.ACTION_DOWN, 50, 50));
        assertTrue(detector.onTouch(event(MotionEvent.ACTION_UP, 52, 51)));
        assertEquals("[down, click item]", events.toString());
    }

    @Test
    public void horizontalDragScrollsAndFlingsWithoutClick() {
        TouchGestureDetector<String> detector = newDetector();
        detector.onTouch(event(MotionEvent.ACTION_DOWN, 100, 50));
        detector.onTouch(event(MotionEvent.ACTION_MOVE, 80, 51));
        detector.onTouch(event(MotionEvent.ACTION_MOVE, 60, 52));
        detector.onTouch(event(MotionEvent.ACTION_UP, 60, 52));
        // the first move past the slop starts the scroll; leftwards is a positive distance
        assertEquals("[down, scroll 20, fling]", events.toString());
    }

    @Test
    public void verticalDragOnAHorizontalDetectorEndsAsAClick() {
        TouchGestureDetector<String> detector = newDetector();
        detector.onTouch(event(MotionEvent.ACTION_DOWN, 50, 100));
        detector.onTouch(event(MotionEvent.ACTION_MOVE, 51, 60));
        detector.onTouch(event(MotionEvent.ACTION_UP, 51, 40));
        assertEquals("[down, click item]", events.toString());
    }
}
