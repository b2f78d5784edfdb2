package com.evririo.lockscreen.background;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system bars of an activity through the system UI visibility of one of its
 * views, and tells a listener when the bars, and with them the activity's own controls, should
 * appear or disappear.
 */
public class SystemUiHider {

    /** getInstance flag: hiding also hides the status bar. */
    public static final int FLAG_FULLSCREEN = 0x2;

    /**
     * Told when the system bars are shown or hidden.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private static final OnVisibilityChangeListener NO_LISTENER = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    private final Activity activity;
    private final View anchorView;
    private final int flags;
    private OnVisibilityChangeListener listener = NO_LISTENER;
    private boolean visible = true;

    /**
     * @param anchorView a view of the activity whose system UI visibility is set
     * @param flags      {@link #FLAG_FULLSCREEN} or 0
     */
    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.flags = flags;
    }

    /**
     * Starts following the system bars: when the system shows them again, the listener hears it.
     */
    public void setup() {
        anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int systemUiVisibility) {
                setVisible((systemUiVisibility & hiddenFlags()) == 0);
            }
        });
    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        anchorView.setSystemUiVisibility(hiddenFlags());
        if ((flags & FLAG_FULLSCREEN) != 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setVisible(false);
    }

    public void show() {
        anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if ((flags & FLAG_FULLSCREEN) != 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setVisible(true);
    }

    public void toggle() {
        if (visible) {
            hide();
        } else {
            show();
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener == null ? NO_LISTENER : listener;
    }

    private int hiddenFlags() {
        int hidden = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            hidden |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return hidden;
    }

    private void setVisible(boolean newVisible) {
        if (newVisible != visible) {
            visible = newVisible;
            listener.onVisibilityChange(visible);
        }
    }
}
