/*
 * Switches a video view into landscape full screen and back out.
 */
package com.evririo.lockscreen.plugins.webview;

import android.view.View;

public interface VideoFullscreenController {

    void enterVideoLandscapeMode(final View view);

    void exitVideoLandscapeMode();
}
