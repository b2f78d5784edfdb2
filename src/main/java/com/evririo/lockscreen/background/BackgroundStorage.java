package com.evririo.lockscreen.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores background images in the app's private files and loads them back.
 */
public final class BackgroundStorage {

    private static final String TAG = BackgroundStorage.class.getSimpleName();
    private static final int JPEG_QUALITY = 90;

    private BackgroundStorage() {
    }

    /**
     * Saves the bitmap as a JPEG file of the given name in the app's files.
     *
     * @return the saved file; {@link #loadDrawable(Context, String)} loads it from its path
     */
    public static File saveBitmap(Context context, Bitmap bitmap, String name) throws IOException {
        final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("could not encode " + name);
            }
        } finally {
            out.close();
        }
        return context.getFileStreamPath(name);
    }

    /**
     * @return the image in the file at the given path, or null if it cannot be read
     */
    @Nullable
    public static BitmapDrawable loadDrawable(Context context, String path) {
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Logger.w(TAG, "cannot decode " + path);
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws the drawable into a bitmap of its intrinsic size (1x1 if it has none).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
