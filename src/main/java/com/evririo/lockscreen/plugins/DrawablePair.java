/*
 * Bundles a required primary drawable with an optional secondary one, each read lazily through a
 * Guava Supplier. The static factories differ in how the secondary is set: fromBitmaps and create
 * always install a secondary supplier, which may yield null, while createSingle leaves it absent.
 * Instances are immutable, so withPrimary and withSecondary return copies.
 */
package com.evririo.lockscreen.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Holds a primary drawable and an optional secondary drawable, each given
 * by a supplier.
 *
 */
public class DrawablePair {

    @NonNull
    private final Supplier<Drawable> primarySupplier;
    @Nullable
    private final Supplier<Drawable> secondarySupplier;

    @NonNull
    public static DrawablePair fromBitmaps(@Nullable Bitmap primary,
            @Nullable Bitmap secondary, @NonNull Context context) {
        // A null bitmap still gives a supplier here, so hasSecondary is true even when
        // getSecondary returns null.
        return create(toSupplier(primary, context), toSupplier(secondary, context));
    }

    @NonNull
    private static Supplier<Drawable> toSupplier(@Nullable Bitmap bitmap, @NonNull Context context) {
        // Each BitmapDrawable is built once, right away, and the same instance is handed out on
        // every get.
        return null != bitmap
                ? Suppliers.<Drawable>ofInstance(new BitmapDrawable(context.getResources(), bitmap))
                : Suppliers.<Drawable>ofInstance(null);
    }

    @NonNull
    public static DrawablePair create(@NonNull Supplier<Drawable> primary,
            @NonNull Supplier<Drawable> secondary) {
        return new DrawablePair(primary, secondary);
    }

    @NonNull
    public static DrawablePair fromDrawables(@NonNull Drawable primary,
            @NonNull Drawable secondary) {
        return new DrawablePair(Suppliers.ofInstance(primary), Suppliers.ofInstance(secondary));
    }

    @NonNull
    public static DrawablePair createSingle(@NonNull Supplier<Drawable> primary) {
        // No secondary supplier is kept, so hasSecondary is false and getSecondary returns null.
        return new DrawablePair(primary, null);
    }

    private DrawablePair(@NonNull Supplier<Drawable> primary,
            @Nullable Supplier<Drawable> secondary) {
        this.primarySupplier = primary;
        this.secondarySupplier = secondary;
    }

    @Nullable
    public Drawable getPrimary() {
        // May be null when the pair came from fromBitmaps with a null primary bitmap.
        return primarySupplier.get();
    }

    @Nullable
    public Drawable getSecondary() {
        return secondarySupplier != null ? secondarySupplier.get() : null;
    }

    public boolean hasSecondary() {
        // Tells only whether a supplier exists, not whether it yields a drawable.
        return null != secondarySupplier;
    }

    public boolean hasSecondaryDrawable() {
        // Calls the supplier, so a secondary supplier that yields null counts as absent here.
        return getSecondary() != null;
    }

    @NonNull
    public DrawablePair withSecondary(@NonNull Supplier<Drawable> secondary) {
        // The current instance is left unchanged and the primary supplier is shared with the copy.
        return new DrawablePair(primarySupplier, secondary);
    }

    @NonNull
    public DrawablePair withPrimary(@NonNull Supplier<Drawable> primary) {
        return new DrawablePair(primary, secondarySupplier);
    }

}
