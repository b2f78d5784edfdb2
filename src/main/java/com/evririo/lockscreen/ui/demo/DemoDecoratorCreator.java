package com.evririo.lockscreen.ui.demo;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;

/**
 * Builds the demo mark for each kind of screen.
 */
public final class DemoDecoratorCreator {

    public enum DECORATOR_TYPE {
        /** A label across the top of an activity's screen. */
        ACTIVITY_DECORATOR
    }

    private DemoDecoratorCreator() {
    }

    static View createView(Context context, DECORATOR_TYPE type) {
        final TextView label = new TextView(context);
        label.setText(R.string.demo_version_label);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.argb(160, 200, 0, 0));
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return label;
    }

    static ViewGroup.MarginLayoutParams createLayoutParams(DECORATOR_TYPE type) {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        return params;
    }
}
