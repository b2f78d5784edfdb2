package com.evririo.lockscreen.cache;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;
import com.google.common.base.Supplier;

public class CacheManager {

    public final BooleanSettings settingsCache;

    public final StringSettings iconCache;

    public final IntegerSettings bitmapCache;

    public final GcmSettings textCache;

    /**
     * Constructor.
     *
     * @param context
     *            a context; its application context is used
     * @param resourceRegistry
     *            the resource registry
     */
    public CacheManager(@NonNull final Context context, final ResourceRegistry resourceRegistry) {
        // The span brackets the whole construction, so it measures how long the four caches take
        // to build.
        final Span span = Span.start();
        // Only the application context reaches the caches, so they keep no reference to a
        // shorter-lived context passed in.
        final Context appContext = context.getApplicationContext();

        settingsCache = new BooleanSettings(appContext, resourceRegistry);
        iconCache = new StringSettings(appContext, resourceRegistry);
        // The flag is read through the supplier, not at this point. settingsCache is assigned
        // above so the supplier has a value even if IntegerSettings reads it while being built.
        bitmapCache = new IntegerSettings(
                appContext,
                SingleUseSupplier.<Boolean> of(new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return settingsCache.isBluOrPreloadEnabled();
                    }
                }), resourceRegistry);
        textCache = new GcmSettings(appContext, resourceRegistry);

        span.done();
    }
}
