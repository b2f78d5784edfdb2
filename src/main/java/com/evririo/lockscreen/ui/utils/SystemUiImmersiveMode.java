/*
 * Hides the navigation bar, and the status bar when asked, through system UI visibility flags on a
 * view, and brings back immersive state one second after the system shows the bars again. The
 * constructor registers itself as the view's visibility listener and its handler's callback, then
 * enables immersive mode and colors the navigation bar. disableImmersiveMode blocks that restore
 * until enableImmersiveMode runs again.
 */
package com.evririo.lockscreen.ui.utils;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evririo.lockscreen.Application;

public final class SystemUiImmersiveMode implements Handler.Callback, View.OnSystemUiVisibilityChangeListener, ImmersiveMode {
    private final View mView;
    private final Handler mHandler;
    private boolean suppressRestore = false;
    private boolean includeStatusBar=false;

    /**
     * Static, so the last color applied is shared by every instance.
     */
    private static int mColor;

    private SystemUiImmersiveMode(@NonNull View view, @NonNull Window window)  {
        mView = view;
        mView.setOnSystemUiVisibilityChangeListener(this);
        // The Handler uses the calling thread's looper, so construction must happen on a thread
        // that has one.
        mHandler = new Handler(this);
        enableImmersiveMode();
        applyNavigationBarColor(window);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void clearNavigationBarColor(@NonNull Window window){
        if(isImmersiveSupported()){
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyNavigationBarColor(@NonNull Window window){
        if(isImmersiveSupported()){

            // Translucent navigation must be cleared and system bar backgrounds drawn for
            // setNavigationBarColor to take effect; the accent color is read from settings on each
            // call.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mColor=Application.getInstance().getSettings().colors.fillAccentColor.get().intValue();
            window.setNavigationBarColor(mColor);
        }
    }

    /**
     * Always true, so createImmersiveMode always builds a SystemUiImmersiveMode.
     */
    public static boolean isImmersiveSupported() {
        return true;
    }

    @NonNull
    public static ImmersiveMode createImmersiveMode(@NonNull View view, @NonNull Window window) {
        return isImmersiveSupported() ? new SystemUiImmersiveMode(view,window) : new LegacyImmersiveMode();
    }

    @Override
    public void disableImmersiveMode() {
        mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
        // Cancels any pending restore and blocks new ones, so the bars stay visible.
        suppressRestore = true;
        mHandler.removeMessages(1);
    }

    @Override
    public void enableImmersiveMode() {
        int flags=View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE ;

        // The status bar choice is read here, so a change takes effect on the next enable, whether
        // called directly or from a restore.
        if(includeStatusBar==true) {
            flags=flags | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        mView.setSystemUiVisibility(flags);

        suppressRestore = false;
    }


    @Override
    public void setIncludeStatusBarToImmersiveMode(boolean includeStatusBar) {
        this.includeStatusBar = includeStatusBar;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (!suppressRestore) {
                enableImmersiveMode();
            }
        }
        return true;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Without includeStatusBar the fullscreen bit is never set, so any visibility change
        // schedules a restore unless suppressed. Removing before sending collapses repeated
        // changes within the second into one restore.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            if (!suppressRestore) {
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1,1000);
            }
        }
    }
}
