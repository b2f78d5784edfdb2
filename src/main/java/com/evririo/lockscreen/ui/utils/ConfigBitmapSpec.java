/*
 * An ImageSize that also carries the Bitmap.Config that decodeViaCacheFile decodes into instead of
 * its RGB_565 default.
 */
package com.evririo.lockscreen.ui.utils;

import android.graphics.Bitmap;

public class ConfigBitmapSpec extends ImageSize
{
    private Bitmap.Config config;

    public ConfigBitmapSpec(int height, int width, Bitmap.Config config)
    {
        super(height, width);
        this.config = config;
    }

    public Bitmap.Config getConfig()
    {
        return config;
    }
}
