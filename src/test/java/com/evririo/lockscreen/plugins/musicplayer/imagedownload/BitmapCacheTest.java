package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    /** 800 x 640 ARGB_8888: 2,048,000 bytes, so two of them exceed the cache's 3,686,400. */
    private static Bitmap twoMegabytes() {
        return Bitmap.createBitmap(800, 640, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void coverArtIsCountedInBytesSoTheOldestIsEvicted() {
        BitmapCache.putBitmap("AlbumFirst", twoMegabytes());
        BitmapCache.putBitmap("AlbumSecond", twoMegabytes());

        assertNull(BitmapCache.getBitmap("AlbumFirst"));
        assertNotNull(BitmapCache.getBitmap("AlbumSecond"));
    }
}
