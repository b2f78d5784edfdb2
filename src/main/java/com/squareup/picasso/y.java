package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * The load target. z forwards success and error results to it.
 */
public interface y {
    void d(Drawable placeHolderDrawable);
    // 图片加载成功后回调
    void a(Bitmap bitmap, Picasso.LoadedFrom from);
    // 图片加载失败后回调
    void e(Drawable errorDrawable);
}
