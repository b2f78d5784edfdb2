/*
 * Sets a window's brightness to zero after a period without key or touch input, and restores the
 * previous brightness on the next input. attachWindow wraps the window's callback so that key and
 * touch dispatch call onUserActivity, which undims, stamps the time and restarts the timer. One
 * Runnable on the shared handler checks the deadline lastActivityTime + dimPeriodMs and either
 * re-posts itself or dims. contextUpdated reads the period from preferences, and a small state
 * machine lets stopDimming block rescheduling until resume.
 */
package com.evririo.lockscreen.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Class for dim screen after some idle time.
 */
public class ScreenDimmer {
    private static final String TAG = ScreenDimmer.class.getSimpleName();
    /**
     * Weak, so the dimmer does not keep a destroyed window alive; getWindow returns null once the
     * window is collected or detached.
     */
    private WeakReference<Window> windowRef;
    private long lastActivityTime;
    /**
     * Overwritten by contextUpdated in the full constructor; 30 s stays only for the window-only
     * constructor.
     */
    private long dimPeriodMs = 30 * 1000;
    private boolean dimmed;
    /**
     * Brightness restored on undim; the window's value is copied here just before dimming.
     */
    private float savedBrightness;
    private Handler handler;
    private Runnable dimRunnable;
    private Context mContext;
    private boolean isEnabled;
    /**
     * onUserActivity and setEnabled skip posting while STOPPED; PAUSED and RUNNING both allow it.
     */
    private State state = State.PAUSED;

    public ScreenDimmer(Window window, Context context) {
        mContext = context;
        // init values
        handler = ExecutorsController.INSTANCE.UI_THREAD;
        // Counts the first period from construction, so the screen dims if no input arrives at
        // all.
        lastActivityTime = SystemClock.uptimeMillis();
        savedBrightness = 1;
        dimmed = false;
        isEnabled = true;
        attachWindow(window);
        dimRunnable = new Runnable() {
            @Override
            public void run() {
                // Removes other queued copies of itself, since contextUpdated and setEnabled post
                // without removing earlier ones; at most one check stays pending after a run.
                handler.removeCallbacks(this);

                long now = SystemClock.uptimeMillis();
                long endTime = lastActivityTime + getDimPeriodMs();

                // Example: last input at 1000 ms, period 30000 ms, run at 25000 ms gives endTime
                // 31000. It waits 6000 ms and checks again, picking up any input stamped
                // meanwhile.
                long timeToWait = endTime - now;
                if (timeToWait > 0) {
                    handler.postDelayed(this, timeToWait);
                } else {
                    if(isEnabled()) {
                        dimScreen(true);
                    } else {
                        // While disabled it polls once per full period instead of dimming, so
                        // dimming can resume on a later check after setEnabled(true).
                        handler.postDelayed(this, getDimPeriodMs());
                    }

                }
            }
        };
        // start timer
        contextUpdated(context);
    }

    /**
     * Only wraps the window callback. handler and dimRunnable stay null and isEnabled stays false,
     * so every handler-guarded post is skipped and no timer ever dims the screen.
     */
    public ScreenDimmer(Window window) {
        attachWindow(window);
    }

    public void stopDimming() {
        // STOPPED survives setEnabled because its nextState keeps it; only resume() assigns
        // RUNNING directly.
        state = State.STOPPED;
        if (handler != null) {
            handler.removeCallbacks(dimRunnable);
        }
    }

    private void dimScreen(boolean dim) {
        Logger.d(TAG, "dimScreen dim=" + dim);

        Window window = getWindow();
        if (window == null) {
            Logger.w(TAG, "not attached to window");
            return;
        }

        // Keeps a second dim from overwriting savedBrightness with 0 and avoids a needless
        // setAttributes.
        if (dimmed == dim) {
            Logger.d(TAG, "redundant call");
            return;
        }

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (dim) {
            savedBrightness = layoutParams.screenBrightness;
            layoutParams.screenBrightness = 0.0f;
        } else {
            layoutParams.screenBrightness = savedBrightness;
        }
        // Changes to the layout params take effect only once they are set back on the window.
        window.setAttributes(layoutParams);
        dimmed = dim;
    }

    public void onUserActivity() {
        if (dimmed) {
            dimScreen(false);
        }

        lastActivityTime = SystemClock.uptimeMillis();
        // Restarts the full countdown from now; in STOPPED the timestamp still updates but nothing
        // is posted.
        if (handler != null && state != State.STOPPED) {
            handler.removeCallbacks(dimRunnable);
            handler.postDelayed(dimRunnable, getDimPeriodMs());
        }
    }

    /**
     * Updates settings when preferences was changed
     * Call this if context configuration was changed
     *
     * @param context context
     */
    public void contextUpdated(Context context) {
        String defaultValue = context.getString(R.string.screen_dim_period_default_value);

        String preference = PreferenceManager.getDefaultSharedPreferences(context).
                getString(context.getString(R.string.pref_screen_dim_key), defaultValue);

        int newDimPeriodSeconds = 0;
        // "Use system" follows the device screen-off timeout, which is stored in milliseconds, so
        // 60000 becomes 60 s.
        if (preference.equals(context.getString(R.string.screen_dim_period_use_system))) {
            try {
                int systemSettingValue = Settings.System.getInt(
                        context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                newDimPeriodSeconds = systemSettingValue / 1000;
            } catch (Settings.SettingNotFoundException e) {
                assert false;
                Logger.w(TAG, e);
                // Falls back to 30 s when the system setting is absent.
                newDimPeriodSeconds = 30;
            }
        } else {
            // Any other stored value is parsed as whole seconds; a non-numeric value throws
            // NumberFormatException here.
            newDimPeriodSeconds = Integer.valueOf(preference);
        }

        if (newDimPeriodSeconds <= 0) {
            // 1314000 s is about 15 days. Times 1000 it is 1314000000 ms, which still fits the int
            // multiplication below.
            newDimPeriodSeconds = 1314000; // effectively never
        }

        assert newDimPeriodSeconds > 0;
        dimPeriodMs = newDimPeriodSeconds * 1000;
        if (handler != null) {
            // Posts without removing pending checks; the runnable collapses them on its first run.
            handler.postDelayed(dimRunnable, getDimPeriodMs());
        }

        Logger.d(TAG, "updateSettings newDimPeriodSeconds=" + newDimPeriodSeconds);
    }

    private long getDimPeriodMs() {
        return dimPeriodMs;
    }

    public void attachWindow(Window window) {
        if (window != null) {
            Window oldWindow = getWindow();
            // Restores the previous window's original callback, so at most one window stays
            // wrapped. Re-attaching the same window re-wraps the original callback, never the
            // wrapper.
            if (oldWindow != null) {
                Window.Callback oldCallback = oldWindow.getCallback();
                if (oldCallback instanceof WindowCallbackWrapper) {
                    // restore original callback
                    oldWindow.setCallback(((WindowCallbackWrapper)oldCallback).wrappedCallback);
                }
            }
            windowRef = new WeakReference<>(window);

            Window.Callback callback = window.getCallback();
            // A window with no callback is still tracked for dimming but cannot report input.
            if (callback != null) {
                WindowCallbackWrapper wrapper =
                        new WindowCallbackWrapper(callback, this);
                window.setCallback(wrapper);
            }
        }
    }

    public void detachWindow() {
        // Only drops the reference; dimScreen then logs and returns, and the window's callback
        // wrapper stays in place.
        windowRef = null;
    }

    public Window getWindow() {
        return windowRef == null ? null : windowRef.get();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        // A disabled dimmer is PAUSED, not STOPPED, so it still posts and the runnable keeps
        // polling.
        state = state.nextState(isEnabled);
        if (handler != null && state != State.STOPPED) {
            Logger.d(TAG, "setEnabled() - post dimTask!");
            handler.postDelayed(dimRunnable, getDimPeriodMs());
        }
        this.isEnabled = isEnabled;
    }

    public void resume() {
        // Leaves STOPPED directly, which setEnabled alone cannot do, then re-enables and posts a
        // check.
        state = State.RUNNING;
        setEnabled(true);
    }

    /**
     * PAUSED and RUNNING map the same way in nextState; STOPPED never changes.
     */
    private enum State {
        PAUSED {
            @Override
            public State nextState(boolean isEnabled) {
                return isEnabled ? RUNNING : PAUSED;
            }
        },
        RUNNING {
            @Override
            public State nextState(boolean isEnabled) {
                return isEnabled ? RUNNING : PAUSED;
            }
        },
        STOPPED {
            @Override
            public State nextState(boolean isEnabled) {
                return STOPPED;
            }
        };

        public abstract State nextState(boolean isEnabled);
    }

    /**
     * Forwards every Window.Callback method to the wrapped callback. Only key and touch dispatch
     * also report activity to the dimmer, and they do it first.
     */
    private static final class WindowCallbackWrapper implements Window.Callback {

        public final Window.Callback wrappedCallback;
        /**
         * Weak, so a window that outlives the dimmer does not keep it alive; a collected dimmer
         * simply stops receiving activity.
         */
        private WeakReference<ScreenDimmer> dimmerRef;

        private WindowCallbackWrapper(Window.Callback wrappedCallback, ScreenDimmer dimmer) {
            this.dimmerRef = new WeakReference<>(dimmer);
            this.wrappedCallback = wrappedCallback;
        }

        @Nullable
        private ScreenDimmer getDimmer() {
            return dimmerRef.get();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            ScreenDimmer dimmer = getDimmer();
            if (dimmer != null) {
                // Counted as activity before forwarding, so the undim happens even if the wrapped
                // callback consumes the event.
                dimmer.onUserActivity();
            }
            return wrappedCallback.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return wrappedCallback.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            ScreenDimmer dimmer = getDimmer();
            if (dimmer != null) {
                dimmer.onUserActivity();
            }

            boolean result;
            try {
                // An IllegalArgumentException from the wrapped dispatch is logged, and the event
                // is reported as not handled instead of propagating.
                result = wrappedCallback.dispatchTouchEvent(event);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "dispatchTouchEvent", e);
                result = false;
            }
            return result;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return wrappedCallback.dispatchTrackballEvent(event);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return wrappedCallback.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return wrappedCallback.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return wrappedCallback.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return wrappedCallback.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return wrappedCallback.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return wrappedCallback.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return wrappedCallback.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            wrappedCallback.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            wrappedCallback.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            wrappedCallback.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            wrappedCallback.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            wrappedCallback.onDetachedFromWindow();
            // Runs after forwarding; the dimmer then drops its window reference, so later dims are
            // skipped.
            ScreenDimmer dimmer = getDimmer();
            if (dimmer != null) {
                dimmer.detachWindow();
            }
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            wrappedCallback.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return wrappedCallback.onSearchRequested();
        }

        @RequiresApi(23)
        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return wrappedCallback.onSearchRequested(searchEvent);
        }

        @SuppressLint("NewApi")
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return wrappedCallback.onWindowStartingActionMode(callback);
        }

        @RequiresApi(23)
        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return wrappedCallback.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            wrappedCallback.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            wrappedCallback.onActionModeFinished(mode);
        }
    }
}
