package com.evririo.lockscreen.viewbinding.util.highscores;

/**
 * Gets the high scores of a theme's game from the score server.
 */
public interface IHighScoreCallback {

    /**
     * @param response the scores, or null if they could not be loaded
     */
    void onFinishedLoading(HallOfFameResponse response);
}
