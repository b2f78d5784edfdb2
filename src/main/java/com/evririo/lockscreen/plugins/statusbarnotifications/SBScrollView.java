/*
 * A ScrollView whose touch interception can be switched off. While scrollDisabled is set,
 * onInterceptTouchEvent returns false, so a drag goes to the touched child instead of being taken
 * over as a scroll. ScrollView's own onTouchEvent still runs for touches that no child consumes.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SBScrollView extends ScrollView {
    private boolean scrollDisabled = false;

    public SBScrollView(Context context) {
        super(context);
    }

    public SBScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With interception off, the view scrolls only from touches that children leave unhandled.
        if (isScrollDisabled()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    public boolean isScrollDisabled() {
        return scrollDisabled;
    }

    public void setScrollDisabled(boolean scrollDisabled) {
        this.scrollDisabled = scrollDisabled;
    }
}
