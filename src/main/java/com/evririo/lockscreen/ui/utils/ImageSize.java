package com.evririo.lockscreen.ui.utils;

/**
 * A requested or computed image size in pixels. A side of -1 means it is not set.
 */
public class ImageSize {

    public final int height;
    public final int width;

    /**
     * Note the order: height first, then width.
     */
    public ImageSize(int height, int width) {
        this.height = height;
        this.width = width;
    }
}
