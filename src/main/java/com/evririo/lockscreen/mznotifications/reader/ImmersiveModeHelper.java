package com.evririo.lockscreen.mznotifications.reader;

import android.view.View;

/**
 * Hides the system bars of the host activity while a video plays in full screen, and restores
 * them afterwards.
 */
class ImmersiveModeHelper {

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final PullToRefreshHost host;
    private int savedVisibility;
    private boolean immersive;

    ImmersiveModeHelper(PullToRefreshHost host) {
        this.host = host;
    }

    void enterImmersiveMode() {
        final View decorView = host.getHostActivity().getWindow().getDecorView();
        if (!immersive) {
            savedVisibility = decorView.getSystemUiVisibility();
            immersive = true;
        }
        decorView.setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    void exitImmersiveMode() {
        if (immersive) {
            host.getHostActivity().getWindow().getDecorView().setSystemUiVisibility(savedVisibility);
            immersive = false;
        }
    }
}
