package com.evririo.lockscreen.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundStorageTest {

    @Test
    public void savedBackgroundLoadsBackFromItsPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);

        File file = BackgroundStorage.saveBitmap(context, picture, "custom_background_image");
        BitmapDrawable loaded = BackgroundStorage.loadDrawable(context, file.getAbsolutePath());

        assertEquals(context.getFileStreamPath("custom_background_image"), file);
        assertEquals(40, loaded.getBitmap().getWidth());
        assertEquals(30, loaded.getBitmap().getHeight());
        assertNull("no file, no background",
                BackgroundStorage.loadDrawable(context, new File(file.getParent(), "missing").getPath()));
    }
}
