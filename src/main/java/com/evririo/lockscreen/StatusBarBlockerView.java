package com.evririo.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent view laid over the status bar that takes every touch on it, so the notification
 * shade can't be pulled down while the locker shows.
 */
public class StatusBarBlockerView extends View {

    public StatusBarBlockerView(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
