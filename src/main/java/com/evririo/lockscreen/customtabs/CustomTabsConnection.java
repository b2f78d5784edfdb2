/*
 * Keeps a binding to the Custom Tabs service and builds launchers that open URIs in a tab. connect
 * binds through a TabsServiceConnection carrying a listener that stores the client on connect and
 * clears it on disconnect. warmUp and createSession read that shared client field, so before the
 * connection completes they return false or a launcher with no session. CustomTabsSessionLauncher
 * styles its intent with applyCustomization, falls back to a lazily looked-up package name, and
 * reports a failed launch as false.
 */
package com.evririo.lockscreen.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.AnimRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.util.Log;

import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.google.common.base.Supplier;

/**
 * Opens URLs using Custom Tabs.
 * <p>
 *     Use {@link #connect()} to start a connection to the service.
 */
public class CustomTabsConnection {

    private static final String TAG = CustomTabsConnection.class.getSimpleName();

    private final Context context;
    private CustomTabsServiceConnection serviceConnection;
    private CustomTabsClient client;

    /**
     * Passed to each TabsServiceConnection; it is the only writer of client, which connect checks
     * to avoid binding twice once connected.
     */
    private final TabsConnectionListener connectionCallback = new TabsConnectionListener() {
        @Override
        public void onConnected(CustomTabsClient client) {
            CustomTabsConnection.this.client = client;
        }

        @Override
        public void onDisconnected() {
            CustomTabsConnection.this.client = null;
        }
    };

    /**
     * Create an {@link CustomTabsConnection} in the given context.
     * @param context A context to be used to connect the service.
     */
    public CustomTabsConnection(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Shared by the session launcher and UrlOpener so every tab looks the same: title shown, URL
     * bar hiding on scroll, white toolbar. TransitionAnimations does not override equals, so these
     * checks compare identity: only the NONE instance itself is skipped, not some other (0, 0)
     * pair.
     */
    static void applyCustomization(@NonNull CustomTabsIntent.Builder builder,
                                            @NonNull Context context,
                                            @NonNull TransitionAnimations startAnimations,
                                            @NonNull TransitionAnimations exitAnimations) {
        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        builder.setToolbarColor(Color.WHITE);
        if (!startAnimations.equals(TransitionAnimations.NONE)) {
            builder.setStartAnimations(context, startAnimations.enterAnim, startAnimations.exitAnim);
        }

        if (!exitAnimations.equals(TransitionAnimations.NONE)) {
            builder.setExitAnimations(context, exitAnimations.enterAnim, exitAnimations.exitAnim);
        }
    }

    /**
     * Connect to the Custom Tabs service.
     * @return Whether a connection attempt has been started.
     */
    public boolean connect() {
        // Already connected, so no new attempt is started; false here does not mean the service is
        // unavailable.
        if (client != null) {
            return false;
        }
        // A null package means no Custom Tabs provider is installed, so binding is not attempted.
        String packageName = CustomTabsClient.getPackageName(context, null, false);
        if (packageName == null) {
            return false;
        }

        // Drops an earlier binding that is still pending or has disconnected, so at most one
        // connection is held at a time.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = new TabsServiceConnection(connectionCallback);
        boolean isSuccessful =
                CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection);

        // A failed bind leaves nothing to unbind on the next connect.
        if (!isSuccessful) {
            serviceConnection = null;
        }
        return isSuccessful;
    }

    /**
     * Calls {@link CustomTabsClient#warmup(long)}.
     * @return The result of the warmup call, or false when there is no CustomTabsClient connection.
     */
    public boolean warmUp() {
        // With no client yet, false is returned without touching the service.
        return client != null && client.warmup(0L);
    }

    @NonNull
    public CustomTabsSessionLauncher createSession(@NonNull Activity activity,
                                                   @Nullable CustomTabsCallback callback) {
        // Reads the field once so the null check and newSession see the same client even if
        // onDisconnected clears it meanwhile; with no client the launcher still works, just with a
        // null session.
        CustomTabsClient client = this.client;
        CustomTabsSession session = client != null ? client.newSession(callback) : null;
        return new CustomTabsSessionLauncher(activity, session);
    }

    public static class CustomTabsSessionLauncher {

        private static final String TAG = CustomTabsSessionLauncher.class.getSimpleName();

        @Nullable
        private final CustomTabsSession session;
        @NonNull
        private final Activity activity;
        private final Supplier<String> packageNameSupplier;

        private CustomTabsSessionLauncher(@NonNull Activity activity,
                                         @Nullable CustomTabsSession session) {

            this.session = session;
            this.activity = activity;

            // The package lookup is deferred until a launch actually needs it, i.e. one made
            // without an explicit package name.
            packageNameSupplier = SingleUseSupplier.of(new Supplier<String>() {
                @Override
                public String get() {
                    return loadPackageName();
                }

                public String loadPackageName() {
                    return CustomTabsPackages.findPackageName(activity);
                }
            });
        }

        public boolean mayLaunch(@NonNull Uri uri) {
            // False when there is no session; otherwise the session's own answer to the prefetch
            // hint.
            return session != null && session.mayLaunchUrl(uri, null, null);
        }

        public boolean launch(@NonNull Uri uri,
                              @Nullable String packageName,
                              @NonNull TransitionAnimations startAnimations,
                              @NonNull TransitionAnimations exitAnimations) {
            // Stays true unless launchUrl throws.
            boolean isLaunched = true;
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);

            applyCustomization(builder, activity, startAnimations, exitAnimations);

            CustomTabsIntent customTabsIntent = builder.build();
            // A caller-given package wins; only null falls back to the looked-up one, and if that
            // is also null setPackage clears any restriction.
            if (packageName == null) {
                packageName = getPackageName();
            }
            customTabsIntent.intent.setPackage(packageName);
            try {
                customTabsIntent.launchUrl(activity, uri);
            } catch (ActivityNotFoundException | IllegalArgumentException e) {
                Log.w(TAG, "launchUrl: ", e);
                isLaunched = false;
            }
            return isLaunched;
        }

        protected String getPackageName() {
            return packageNameSupplier.get();
        }
    }

    static class TransitionAnimations {

        /**
         * Sentinel for no custom animation; applyCustomization compares against this exact
         * instance.
         */
        public static final TransitionAnimations NONE = new TransitionAnimations(0, 0);
        @AnimRes
        final int enterAnim;
        @AnimRes
        final int exitAnim;

        /**
         * Animation resource ids: enterAnim for the screen coming in, exitAnim for the one going
         * out.
         */
        TransitionAnimations(@AnimRes int enterAnim, @AnimRes int exitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
        }
    }
}
