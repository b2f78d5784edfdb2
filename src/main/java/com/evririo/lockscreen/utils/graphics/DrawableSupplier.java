package com.evririo.lockscreen.utils.graphics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.google.common.base.Supplier;

/**
 * Provides access to the {@code drawable} defined by
 * {@code @DrawableRes} with use of {@code context}. Might be useful for
 * {@code Drawables} decoding in background.
 */
public class DrawableSupplier implements Supplier {
    /**
     * A strong reference, so the context lives as long as this supplier.
     */
    private final Context context;
    @DrawableRes
    private final int drawable;

    /**
     * @return the drawable; not {@code null}
     */
    @NonNull
    @Override
    public Object get() {
        return getDrawable();
    }

    /**
     * @param context The context to get {@code drawable} from.
     * @param drawable The resource id of the {@code drawable} to get.
     */
    public DrawableSupplier(@NonNull Context context, @DrawableRes int drawable) {
        this.context = context;
        this.drawable = drawable;
    }

    /**
     * Retrieves {@code drawable} from the {@code context} passed to the constructor
     * with use of {@code context.getDrawable} call.
     *
     * @return The {@code drawable} associated with the {@code context} and
     * the {@code drawable}.
     */
    @NonNull
    public Drawable getDrawable() {
        return context.getDrawable(drawable);
    }
}
