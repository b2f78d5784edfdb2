/*
 * Decides whether the app may start its main work on a device: wait for setup, delay, or launch.
 * getLaunchResult checks provisioning first, using a boolean resource, the system's
 * device-provisioned setting and, when the config asks, the user-setup-complete setting. It then
 * checks the initial delay, counted from the stored first-open timestamp. The abstract hooks
 * supply config and stored state, and create() fills them from the application's cache manager,
 * the first-open date store and a boolean preference. setInitialDelayDone persists a flag that
 * makes later calls skip DELAY even if time remains.
 */
package com.evririo.lockscreen;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.TimestampResource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of device user provisioning and delay logic.
 */
public abstract class ProvisionHandler {

    @NonNull
    private final Context context;

    public enum Result {
        LAUNCH, DELAY, WAIT
    }

    @NonNull
    public static ProvisionHandler create(@NonNull final Context context) {
        final CacheManager cacheManager = Application.getInstance().getSettings();
        return new ProvisionHandler(context) {
            private final TimestampResource clock = Application.getInstance().getFirstOpenDateStore();
            private final com.google.common.base.Supplier<Boolean> waitForProvisioning = cacheManager.settingsCache.waitForProvisioning;
            private final Resource<Boolean> initialDelayDone = PreferenceFactory.booleanPreference(
                    context,
                    R.string.initial_delay_is_done_key,
                    false,
                    DebouncedQueues.alwaysAllow);
            private final com.google.common.base.Supplier<Integer> initialDelaySeconds = cacheManager.bitmapCache.initialDelay;

            @Override
            public long getRemainingDelay() {
                // Example: first open at 1000 ms with a 60 s delay gives when = 61000. At now =
                // 31000, 30000 ms remain; at now = 70000 the difference is -9000, which is clamped
                // to 0.
                long when = clock.getTimestamp() + TimeUnit.SECONDS.toMillis(initialDelaySeconds.get());
                long now = clock.now();
                long remaining = when - now;
                return remaining <= 0 ? 0 : remaining;
            }

            @Override
            protected boolean isDelayed() {
                return getRemainingDelay() > 0;
            }

            @Override
            protected boolean isInitialDelayDone() {
                return initialDelayDone.get();
            }

            @Override
            public void setInitialDelayDone() {
                initialDelayDone.set(true);
            }

            @Override
            protected boolean isSetupRequiredByConfig() {
                return waitForProvisioning.get();
            }
        };
    }

    @VisibleForTesting
    ProvisionHandler(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Whether the device (and the user, where the config asks for it) has finished setup, so the
     * app may act; the initial delay does not count here.
     */
    public static boolean isProvisioned(@NonNull final Context context) {
        // Builds a fresh handler on each call. DELAY still counts as provisioned, because only
        // WAIT means setup is incomplete.
        return create(context).getLaunchResult() != Result.WAIT;
    }

    public static boolean isUserSetupComplete(final Context context) {
        // Reads the secure setting by its raw name with a default of 0, so a missing value counts
        // as not complete.
        return Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0) != 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isDeviceProvisioned() {
        // Below API 17 the device-provisioned flag lives in Settings.Secure. From API 17 on it is
        // read from Settings.Global.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 0) != 0;
        } else {
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
        }
    }

    private boolean isProvisionComplete() {
        // When the wait_for_provisioning resource is false, provisioning is treated as done and
        // neither system setting is read.
        if (!isWaitForProvisioningEnabled()) {
            return true;
        }

        boolean imageProvisioningComplete = isDeviceProvisioned();
        // Device provisioning is always required here, and user setup is added only when the
        // config asks for it.
        if (isSetupRequiredByConfig()) {
            return isUserSetupComplete(context) && imageProvisioningComplete;
        } else {
            return imageProvisioningComplete;
        }
    }

    @NonNull
    public Result getLaunchResult() {
        // Checks run in priority order: incomplete provisioning gives WAIT even during the delay.
        // A remaining delay gives DELAY unless the done flag was set, and LAUNCH covers everything
        // else.
        return !isProvisionComplete() ? Result.WAIT
                : isDelayed() && !isInitialDelayDone() ? Result.DELAY
                : Result.LAUNCH
        ;
    }

    private boolean isWaitForProvisioningEnabled() {
        return context.getResources().getBoolean(R.bool.wait_for_provisioning);
    }

    protected abstract boolean isInitialDelayDone();

    protected abstract boolean isDelayed();

    public abstract void setInitialDelayDone();

    protected abstract boolean isSetupRequiredByConfig();

    public abstract long getRemainingDelay();
}
