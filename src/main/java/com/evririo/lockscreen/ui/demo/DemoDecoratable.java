package com.evririo.lockscreen.ui.demo;

import android.view.View;
import android.view.ViewGroup;

/**
 * A screen that can show the mark of the demo version.
 */
public interface DemoDecoratable {

    /**
     * Adds the demo mark to the screen.
     */
    void addDecorView(View view, ViewGroup.MarginLayoutParams params);
}
