/*
 * Tracks whether an object is near the device's proximity sensor, but only while the enabled
 * setting is on. A listener on that setting and onAppCreate both call updateRegistration, which
 * registers or unregisters the sensor listener, and mRegistered prevents a second registration.
 * Sensor events update inProximity, which getProximityState reads. isEnabled also depends on the
 * sensor having been found during registration.
 */
package com.evririo.lockscreen.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.Resource;

/**
 * Manages registration for this app for the proximity sensor (hardware)
 */
public class ProximityManager implements AppService, AppLifecycleListener {

    public enum ProximityState {None, Near, Far}

    private static final String TAG = ProximityManager.class.getSimpleName();

    private final Context mContext;
    private final Resource<Boolean> enabledSetting;

    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;

    private boolean mRegistered = false;

    /**
     * Written by the sensor callback and read by getProximityState. It starts false, so the state
     * reads Far until the first event arrives.
     */
    private boolean inProximity = false;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Near means the reading is below the sensor's maximum range. With a maximum of
                // 5.0, a reading of 0.0 gives near and a reading of 5.0 gives far.
                inProximity = event.values[0] < proximitySensor.getMaximumRange();
                Logger.debug(TAG, "Proximity State = " + (inProximity ? "near" : "far"));
            }
        }
    };
    private final Resource<Boolean> reportingEnabledSetting;

    private ProximityManager(Context context, @NonNull Resource<Boolean> enabledSetting, @NonNull Resource<Boolean> reportingEnabledSetting) {
        mContext = context;
        this.enabledSetting = enabledSetting;
        this.reportingEnabledSetting = reportingEnabledSetting;
        // Any change to the enabled setting re-runs updateRegistration, so toggling it registers
        // or unregisters the sensor at once.
        this.enabledSetting.setListener(new Resource.Listener<Boolean>() {

            @Override
            public void onChanged(@NonNull Resource<Boolean> resource) {
                updateRegistration();
            }
        });
    }

    public ProximityManager(@NonNull Application application) {
        this(application, application.getSettings().proximitySettings.enabled, application.getSettings().proximitySettings.reportingEnabled);
    }

    @Override
    public void onAppCreate(@NonNull Application application) {
        updateRegistration();
    }

    private void updateRegistration() {
        // Unregistering does nothing when not registered, and registering does not register twice,
        // so repeated calls with the same setting leave the registration as it is.
        if(enabledSetting.get()) {
            registerSensor();
        } else {
            unregisterSensor();
        }
    }

    /**
     * registerSensor - Registers with the sensor manager using the sensor listener above
     */
    private void registerSensor() {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Registration is skipped when the device has no proximity sensor, which leaves
        // proximitySensor null so that isEnabled returns false.
        if (sensorManager != null && proximitySensor != null && mRegistered == false) {
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            Logger.debug(TAG, "Registered");
            mRegistered = true;
        }
    }

    /**
     * unregisterSensor - Unregisters with the sensor manager using the sensor listener above if needed
     */
    private void unregisterSensor() {
        if (sensorManager != null && mRegistered == true) {
            sensorManager.unregisterListener(sensorListener);
            Logger.debug(TAG, "Un-Registered");
            mRegistered = false;
            // Clearing the sensor makes isEnabled return false until the next registration.
            proximitySensor = null;
            sensorManager = null;
        }
    }

    /**
     * @return true if the proximity sensor exists and the feature is enabled
     */
    public boolean isEnabled() {
        boolean result = proximitySensor != null && enabledSetting.get();
        Logger.debugFormat(TAG, "Sensor Exists = %s, Enabled = %s, Result = %s", proximitySensor != null, enabledSetting.get(), result);
        return result;
    }

    /**
     * @return true if proximity reporting is enabled
     */
    public boolean isReporting() {
        Logger.debug(TAG, "isReporting = " + reportingEnabledSetting.get());
        // Read on each call, so it follows the current reporting setting; this class does not
        // listen for changes to it.
        return reportingEnabledSetting.get();
    }

    /**
     * @return whether the proximity sensor senses an object near or far
     */
    @NonNull
    public ProximityState getProximityState() {
        Logger.debug(TAG, "isInProximity = " + inProximity);
        return inProximity ? ProximityState.Near : ProximityState.Far;
    }
}
