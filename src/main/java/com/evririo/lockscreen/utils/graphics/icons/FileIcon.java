/*
 * Turns an image file on disk into a bitmap resolver. The file's absolute path is both the key
 * handed to the base resolver and the path decoded later. No drawable is offered, so results come
 * only through the bitmap callbacks.
 */
package com.evririo.lockscreen.utils.graphics.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.ui.utils.BitmapDecoder;
import com.evririo.lockscreen.utils.graphics.BaseResolver;
import com.evririo.lockscreen.utils.graphics.Resolver;

import java.io.File;
import java.io.IOException;

class FileIcon extends BaseResolver {

    private final String filePath;

    FileIcon(@NonNull File file) {
        super(file.getAbsolutePath());
        filePath = file.getAbsolutePath();
    }

    @Nullable
    @Override
    protected Drawable loadDrawable(@NonNull Context context) {
        // bitmap - always
        return null;
    }

    @Override
    protected void resolveBitmap(@NonNull Resolver.Callback2<Bitmap> bitmapCallback, @NonNull Resolver.Callback2<IOException> exceptionCallback) {
        // A null decode result, for example from a missing or non-image file, is reported as an
        // IOException naming the path instead of a bitmap.
        Bitmap bitmap = BitmapDecoder.decodeFile(filePath, null);
        if (bitmap != null) {
            bitmapCallback.onResult(bitmap);
        } else {
            exceptionCallback.onResult(new IOException("error loading resource: " + filePath));
        }
    }
}
