package com.evririo.lockscreen.base;

import android.webkit.WebView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the WebView JavaScript timers, which are shared by all WebViews of the process, running
 * only while something shows or loads web content: each such holder (a screen, a view, an ad)
 * adds itself while it needs them and removes itself after. When the last holder leaves, the
 * timers are paused; the first one to come resumes them.
 */
public final class WebViewManager {
    private static final String TAG = WebViewManager.class.getSimpleName();

    private static WebViewManager instance;

    /**
     * Weak, so a holder that is collected without removing itself does not keep the timers on.
     */
    private final Set<Object> holders = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    private WebView timersView;

    private WebViewManager() {
        // Created on first use, normally on the UI thread at application start; this also loads
        // the WebView engine ahead of the first page.
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTimersView();
            }
        });
    }

    public static synchronized WebViewManager getInstance() {
        if (instance == null) {
            instance = new WebViewManager();
        }
        return instance;
    }

    public void addHolder(Object holder) {
        boolean first;
        synchronized (holders) {
            first = holders.isEmpty();
            holders.add(holder);
        }
        if (first) {
            setTimersRunning(true);
        }
    }

    public void removeHolder(Object holder) {
        boolean last;
        synchronized (holders) {
            last = holders.remove(holder) && holders.isEmpty();
        }
        if (last) {
            setTimersRunning(false);
        }
    }

    private void setTimersRunning(final boolean running) {
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, where calls posted from other threads arrive in
                // order, so only the latest state counts.
                synchronized (holders) {
                    if (holders.isEmpty() == running) {
                        return;
                    }
                }
                WebView view = getTimersView();
                if (view == null) {
                    return;
                }
                Logger.d(TAG, "setTimersRunning " + running);
                if (running) {
                    view.resumeTimers();
                } else {
                    view.pauseTimers();
                }
            }
        });
    }

    private WebView getTimersView() {
        if (timersView == null) {
            try {
                timersView = new WebView(Application.getInstance());
            } catch (RuntimeException e) {
                // no WebView provider on this device (e.g. being updated)
                Logger.e(TAG, "WebView unavailable", e);
            }
        }
        return timersView;
    }
}
