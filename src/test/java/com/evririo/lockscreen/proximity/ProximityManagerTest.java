package com.evririo.lockscreen.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evririo.lockscreen.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The proximity sensor is listened to from the app's start while the setting is on, and not while
 * it is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityManagerTest {

    @Test
    public void sensorIsListenedToWhileTheSettingIsOn() {
        final Application app = Application.getInstance();
        final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        sensors.addSensor(proximity);
        final ProximityManager manager = app.getService(ProximityManager.class);

        // As at the app's start on a device with the sensor (the setting is on by default)
        manager.onAppCreate(app);
        assertTrue(manager.isEnabled());
        assertEquals(1, sensors.getListeners().size());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {0f}).build());
        assertEquals(ProximityManager.ProximityState.Near, manager.getProximityState());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {5f}).build());
        assertEquals(ProximityManager.ProximityState.Far, manager.getProximityState());

        app.getSettings().proximitySettings.enabled.set(false);
        assertFalse(manager.isEnabled());
        assertTrue(sensors.getListeners().isEmpty());

        app.getSettings().proximitySettings.enabled.set(true);
        assertEquals(1, sensors.getListeners().size());
    }
}
