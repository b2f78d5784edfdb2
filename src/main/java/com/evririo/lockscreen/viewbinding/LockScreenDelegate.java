package com.evririo.lockscreen.viewbinding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.evririo.lockscreen.viewbinding.util.highscores.IHighScoreCallback;

/**
 * What the lock screen offers the view of a dynamic theme (the theme package's
 * {@code <package>.xpb.CustomViewWrap}, which gets it in its constructor). Themes are built
 * against these names and signatures, so they stay as they are.
 */
public interface LockScreenDelegate {

    Context getContext();

    /**
     * Closes the lock screen at once.
     */
    void destroy();

    void setSlidingEnabled(boolean isUnlocked);

    /**
     * Where the unlock ring is on screen.
     */
    Point getRingLocation();

    float getRingRadius();

    void unlockScreen();

    void enableScreenWidgets(boolean isVisible);

    /**
     * Told when a game in the theme starts (true) and ends (false).
     */
    void dynamicThemeGameOn(boolean isOn);

    /**
     * Offers to share the theme with the score reached and a picture of it.
     */
    void loadThemeSharePopup(String packageName, int highScore, Bitmap thumbnail);

    void themeToFullScreenMode();

    void themeToNormalScreenMode();

    void updateHighScore(String packageName, String highScore);

    void getBestScores(String packageName, IHighScoreCallback callback);

    /**
     * Registers the theme's callback for a lock screen event (e.g. "keyPressedEvent").
     */
    void setGenericCallback(String event, GenericCallbackInterface callback);

    /**
     * The version of this contract, which the theme checks in isFrameworkVersionSupported(int).
     */
    int getFrameworkVersion();

    void updateBlurredBackground();
}
