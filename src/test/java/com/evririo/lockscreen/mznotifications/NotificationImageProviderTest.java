package com.evririo.lockscreen.mznotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evririo.lockscreen.mznotifications.utils.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationImageProviderTest {

    private static final String AUTHORITY = "com.evririo.lockscreen.go.magazinesdk.NotificationImageProvider";

    @Test
    public void servesTheCachedImageOfANotificationAndNothingElse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(NotificationImageProvider.class, AUTHORITY);
        File cacheDir = ImageCache.getCacheFile(context);
        cacheDir.mkdirs();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, "1a2b3c.0"))) {
            out.write(png);
        }
        ContentResolver resolver = context.getContentResolver();

        // The descriptor is left open: closing it under Robolectric needs java.io opened to reflection.
        ParcelFileDescriptor image = resolver.openFileDescriptor(Uri.parse("content://" + AUTHORITY + "/1a2b3c"), "r");
        InputStream in = new FileInputStream(image.getFileDescriptor());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        for (int n; (n = in.read(buffer)) > 0; ) {
            read.write(buffer, 0, n);
        }
        assertArrayEquals(png, read.toByteArray());

        // A file next to the cache must not be reachable through an encoded path.
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir.getParentFile(), "private.0"))) {
            out.write(png);
        }
        try {
            resolver.openFileDescriptor(Uri.parse("content://" + AUTHORITY + "/..%2Fprivate"), "r");
            fail("only cache entries are served");
        } catch (FileNotFoundException expected) {
        }
    }
}
