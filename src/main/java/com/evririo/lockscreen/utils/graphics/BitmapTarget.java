/*
 * Base receiver for load results with no-op defaults: onBitmap wraps the bitmap using the
 * application's resources and forwards it to onDrawable, and forView makes a target that only
 * supplies a view.
 */
package com.evririo.lockscreen.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.evririo.lockscreen.Application;

/**
 * Receives a loaded bitmap or drawable, or an error.
 */
public abstract class BitmapTarget {
    public void onDrawable(@NonNull Drawable bitmap) {

    }

    public void onBitmap(@NonNull Bitmap bitmap) {
        Application application = Application.getInstance();
        BitmapDrawable drawable = new BitmapDrawable(application.getResources(), bitmap);
        onDrawable(drawable);
    }

    public void onError(@Nullable final Exception error) {

    }

    @Nullable
    public abstract ImageView getView2();

    @NonNull
    public static BitmapTarget forView(@Nullable final ImageView view) {
        return new BitmapTarget() {
            @Nullable
            @Override
            public ImageView getView2() {
                return view;
            }
        };
    }
}
