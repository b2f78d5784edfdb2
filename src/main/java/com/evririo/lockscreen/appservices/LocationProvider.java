/*
 * Keeps the most recent device location and tells each listener in its set whenever a non-null
 * location arrives. When Play services are available, a lazily built GoogleApiClient fetches the
 * fused last location once it connects. runInBackground builds that client early, and connect and
 * disconnect drive it. Otherwise the constructor and getLastLocation fall back to the newest
 * last-known fix from the enabled system providers, and only with a location permission. Volatile
 * fields and a copy-on-write set let callbacks on other threads publish updates without locking.
 */
package com.evririo.lockscreen.appservices;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.BackgroundTaskListener;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Supplier;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/* Provides the device's last known location, through Google Play services when they are available.
 */
public class LocationProvider implements BackgroundTaskListener {
    private static final String TAG = LocationProvider.class.getSimpleName();

    /**
     * A copy-on-write set lets updateLocation iterate while listeners are added or removed
     * elsewhere, without locking.
     */
    private final Set<LocationListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * On connect, asks the fused provider for its last location. A SecurityException, thrown when
     * location permission is missing, is logged rather than propagated.
     */
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle arg0) {

            try {
                updateLocation(LocationServices.FusedLocationApi.getLastLocation(googleApiClient.get()));
            } catch (SecurityException securityException) {
                Logger.w(TAG, "Problem connecting to Google Services. Error: " + securityException.getMessage(),
                        securityException);
            }
        }

        @Override
        public void onConnectionSuspended(int arg0) {
            Logger.d(TAG, "onConnectionSuspended() called with: " + "arg0 = [" + arg0 + "]");
        }
    };

    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            Logger.i(TAG, "failed to connect to location client");
        }
    };
    /**
     * hasLocation mirrors lastLocation != null. Both are volatile, so reads on other threads see
     * the latest values.
     */
    private volatile boolean hasLocation;
    private volatile Location lastLocation;
    private final Context context;

    /**
     * The builder registers both callback fields declared above. Java runs field initializers in
     * order, so those fields exist before this supplier is created.
     */
    private Supplier<GoogleApiClient> googleApiClient = SingleUseSupplier.of(new Supplier<GoogleApiClient>() {
        @Override
        public GoogleApiClient get() {
            return createGoogleApiClient();
        }

        public GoogleApiClient createGoogleApiClient() {
            Span span = Span.forName(TAG, "GoogleApiClient.init");
            GoogleApiClient result = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).build();
            span.done();
            return result;
        }
    });

    /**
     * Keeps the application context rather than the caller's context. Without Play services, a
     * location is read from the system providers right away.
     */
    LocationProvider(@NonNull Context context) {
        this.context = context.getApplicationContext();

        boolean playServices = isPlayServicesAvailable();
        Logger.d(TAG, "service available is: " + playServices);
        if (!playServices) {
            // only if we don't have play services, we will access system location ways
            updateLocation(findLastKnownLocation(Application.getInstance()));
        }
    }

    /**
     * Init this service - will be run in background
     */
    @Override
    public void runInBackground() {
        // Calling get builds the client off the main thread; it does not connect.
        googleApiClient.get(); // Init
    }

    @Deprecated
    @NonNull
    public static LocationProvider getInstance() {
        return Application.getInstance().getService(LocationProvider.class);
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other result code means unavailable.
     */
    private boolean isPlayServicesAvailable() {
        // Check for Google Play Services availability
        boolean playServices = false;
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Application
                .getInstance());

        if (ConnectionResult.SUCCESS == resultCode) {
            Logger.d(TAG, "Google Play services is available.");
            playServices = true;
        }
        return playServices;
    }

    /**
     * Queries the system providers again whenever no location is held yet, so the result can still
     * be null.
     */
    public Location getLastLocation() {
        if (!hasLocation) {
            updateLocation(findLastKnownLocation(Application.getInstance()));
        }

        return lastLocation;
    }

    public void connect() {
        Span span = Span.getNullSpan();

        if (googleApiClient != null) {
            googleApiClient.get().connect();
        }

        span.done();
    }

    public void disconnect() {
        googleApiClient.get().disconnect();
    }

    /**
     * Returns null without coarse or fine location permission, or when no enabled provider has a
     * fix.
     */
    @Nullable
    static private Location findLastKnownLocation(Context context) {
        Location ret = null;

        PermissionChecker pc = PermissionChecker.getInstance();
        if (pc.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                || pc.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // keep the most recent location among the enabled providers
            List<String> names = lm.getProviders(true);
            for (String name : names) {
                Location loc = lm.getLastKnownLocation(name);
                // Keeps the fix with the later time. Example: with ret at time 100, a loc at 120
                // replaces it, while a null loc or one at 90 keeps ret. While ret is null, the
                // current loc is taken even if it is null.
                ret = (ret != null && (loc == null || loc.getTime() <= ret.getTime())) ? ret : loc;
            }
        }

        return ret;
    }

    /**
     * Listeners fire only for a non-null location. A null clears hasLocation, so the next
     * getLastLocation tries the system providers again.
     */
    private void updateLocation(Location location) {
        lastLocation = location;
        hasLocation = lastLocation != null;

        if (hasLocation) {
            for (LocationListener locationListener : listeners) {
                locationListener.onLocationChanged();
            }
        }
    }

    /**
     * The callback carries no value; the new location is read through getLastLocation.
     */
    public interface LocationListener {

        void onLocationChanged();
    }
}
