/*
 * Receives image-load callbacks; z calls onBitmapLoaded on success and onBitmapFailed on error.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface y {
    void onPrepareLoad(Drawable placeHolderDrawable);
    // 图片加载成功后回调
    void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);
    // 图片加载失败后回调
    void onBitmapFailed(Drawable errorDrawable);
}
