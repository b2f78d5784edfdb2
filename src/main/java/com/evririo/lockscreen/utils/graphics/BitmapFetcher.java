package com.evririo.lockscreen.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.dataaccess.calls.OperationCallback;
import com.google.common.base.Supplier;

import java.io.IOException;

/**
 * A bitmap source used either asynchronously through subscribe or blocking through loadBitmap, which
 * must run on a worker thread.
 */
public interface BitmapFetcher extends DataCall<Bitmap, IOException> {
    @AnyThread
    @Override
    void subscribe(@NonNull OperationCallback<Bitmap, IOException> callback);

    @NonNull
    @WorkerThread
    Bitmap loadBitmap() throws IOException;

    @NonNull
    @AnyThread
    Supplier<Drawable> getDrawableSupplier();
}
