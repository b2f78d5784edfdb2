package com.evririo.lockscreen.plugins.musicplayer.settings;

import com.evririo.lockscreen.ui.utils.ImageSize;

/**
 * Fixed settings of the music player; the ones a user or a customization can change are in
 * {@code CacheManager.musicSettings}.
 */
public final class MusicPlayerSettings {

    /** Cover art is decoded to at most 600 x 600 pixels (see VolleySyncLoader). */
    private static final ImageSize IMAGE_SIZE = new ImageSize(600, 600);

    private MusicPlayerSettings() {
    }

    /** The size cover art is requested in. */
    public static ImageSize getImageSize() {
        return IMAGE_SIZE;
    }
}
