/*
 * Delivers a load result to a y target. On success the target receives the bitmap, and a target
 * that recycles it inside the callback causes an IllegalStateException. On error the target
 * receives a failure drawable chosen from the error settings. Both paths do nothing when getTarget
 * returns null.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

final class z extends Action<y> {

    z(Picasso picasso, y target, Request data, int memoryPolicy, int networkPolicy,
      Drawable errorDrawable, String key, Object tag, int errorResId) {
        super(picasso, target, data, memoryPolicy, networkPolicy, errorResId, errorDrawable, key, tag,
                false);
    }

    @Override void complete(Bitmap result, Picasso.LoadedFrom from) {
        // A successful completion must always carry a bitmap, so a null result fails at once.
        if (result == null) {
            throw new AssertionError(
                    String.format("Attempted to complete action with no result!\n%s", this));
        }
        y target = getTarget();
        if (target != null) {
            target.onBitmapLoaded(result, from);
            // The check runs after the callback, so it catches a bitmap that the target itself
            // recycled.
            if (result.isRecycled()) {
                throw new IllegalStateException("Target callback must not recycle bitmap!");
            }
        }
    }

    @Override void error() {
        y target = getTarget();
        if (target != null) {
            // A non-zero error resource id takes precedence over the error drawable.
            if (errorResId != 0) {
                target.onBitmapFailed(picasso.context.getResources().getDrawable(errorResId));// 设置了错误图片资源时从资源加载
            } else {
                target.onBitmapFailed(errorDrawable);
            }
        }
    }
}
