/*
 * Adjusts the window insets this layout passes to its children. The left, top and right system
 * insets become zero, and the bottom inset is reduced by the bottom inset that the current
 * LockerActivity reports. When no LockerActivity is current, the bottom inset is passed through
 * unchanged.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.LockerActivity;

public class KeyboardInsetRelativeLayout extends RelativeLayout {
    public KeyboardInsetRelativeLayout(final Context context) {
        super(context);
    }

    public KeyboardInsetRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardInsetRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public final WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        // Example: a system bottom inset of 900 px with an activity reporting 120 gives children a
        // bottom inset of 780. With no current activity, children see the full 900.
        int bottomInset = 0;
        final LockerActivity activity = LockerActivity.getCurrentActivity();
        if (activity != null) {
            bottomInset = activity.getBottomInset();
        }
        return super.onApplyWindowInsets(
            insets.replaceSystemWindowInsets(
                0, 0, 0, insets.getSystemWindowInsetBottom() - bottomInset
            )
        );
    }
}
