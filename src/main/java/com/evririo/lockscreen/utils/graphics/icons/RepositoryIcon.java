/*
 * Resolves icons kept in the dynamic data store, with one anonymous subclass per icon kind:
 * expanded, collapsed and settings. Each factory captures the store and key, and its loadBitmap
 * reads the matching getter. resolveBitmap calls loadBitmap on every resolution and routes the
 * result to the bitmap or the error callback. Each kind passes its own type string, together with
 * the key, to the base resolver.
 */
package com.evririo.lockscreen.utils.graphics.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.plugins.dynamic.DynamicDataStore;
import com.evririo.lockscreen.utils.Preconditions;
import com.evririo.lockscreen.utils.graphics.BaseResolver;
import com.evririo.lockscreen.utils.graphics.Resolver;

import java.io.IOException;

abstract class RepositoryIcon extends BaseResolver {
    @NonNull
    static Resolver savedExpandedIcon(@NonNull final DynamicDataStore dataStore,
                                      @NonNull final String key) {

        return new RepositoryIcon(key, "SavedExpandedIcon") {
            @Nullable
            @Override
            public Bitmap loadBitmap() {
                return dataStore.getExpandedIcon(key);
            }
        };
    }

    @NonNull
    static Resolver savedCollapsedIcon(@NonNull final DynamicDataStore dataStore,
                                      @NonNull final String key) {
        return new RepositoryIcon(key, "SavedCollapsedIcon") {
            @Nullable
            @Override
            public Bitmap loadBitmap() {
                return dataStore.getCollapsedIcon(key);
            }
        };
    }

    @NonNull
    static Resolver savedSettingsIcon(@NonNull final DynamicDataStore dataStore,
                                       @NonNull final String key) {
        return new RepositoryIcon(key, "SavedSettingsIcon") {
            @Nullable
            @Override
            public Bitmap loadBitmap() {
                return dataStore.getSettingsIcon(key);
            }
        };
    }


    /**
     * Private, so only the anonymous subclasses declared in this class can extend it. The argument
     * order is swapped relative to the base constructor: type first, identifier second.
     */
    private RepositoryIcon(String identifier, String type) {
        super(type, identifier);
    }

    @Nullable
    abstract Bitmap loadBitmap();

    @Nullable
    @Override
    protected Drawable loadDrawable(@NonNull Context context) {
        // bitmap - always
        return null;
    }

    @Override
    protected void resolveBitmap(@NonNull Resolver.Callback2<Bitmap> bitmapCallback, @NonNull Resolver.Callback2<IOException> exceptionCallback) {
        // The store is read on each call, with no caching here. If verifyNotNull raises
        // VerificationException, it is wrapped in an IOException for the error callback and the
        // bitmap callback is skipped.
        Bitmap bitmap = loadBitmap();
        try {
            Preconditions.verifyNotNull(bitmap, "bitmap from repo");
            bitmapCallback.onResult(bitmap);
        } catch (VerificationException ex) {
            exceptionCallback.onResult(new IOException(ex));
        }
    }
}
