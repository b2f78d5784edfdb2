/*
 * Runs the torch through the older android.hardware.Camera API by way of
 * CameraFlashlightController. turnOnFlashlight2 toggles: while the torch is off it opens the
 * camera and lights it, and while it is on it releases the camera. reInitOnPluginExpand and
 * notifyPluginReady run on the serial executor, and each counts one attempt. The error callback
 * reports the quick setting as off when the camera server dies.
 */
package com.evririo.lockscreen.plugins.quicksettings.flashlight;

import android.content.Context;
import android.hardware.Camera;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.quicksettings.CameraFlashlightController;
import com.evririo.lockscreen.utils.Logger;

/**
 * This class is used below Api 23.<br>
 */
public class LegacyFlashlightHandler extends BaseFlashlightHandler {

    /**
     * Handed to the controller when the torch is turned on; only the server-died error is handled,
     * by reporting the quick setting off with value 0.
     */
    private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {

        @Override
        public void onError(int error, Camera camera) {
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                callback.onQuickSettingUpdated(R.id.flashlight_quick_setting, false, 0);
            }
        }
    };

    public LegacyFlashlightHandler(FlashlightCallback callback) {
        super(new CameraFlashlightController(), callback);
    }

    @Override
    public boolean turnOnFlashlight2(Context context) {
        boolean flashlightState = true;
        // When the torch is already on, 800 is fed to the switch so the off branch runs without
        // opening the camera; otherwise the openCamera result picks the case.
        switch (isFlashlightOn() ? 800 : camera.openCamera()) {
            // The only path that returns true: the torch is marked on before the controller lights
            // it, then the callback is told.
            case 200: {
                flashlightOn = true;
                camera.turnOnFlashlight(errorCallback);
                callback.onFlashlightOn(context);
                break;
            }
            // Because default comes before case 800, 400 logs and falls into default, returning
            // false with flashlightOn unchanged.
            case 400: {
                Logger.e(TAG, "turnOnFlashlight() - exception from camera! ");
                // no break;
            }
            default: {
                flashlightState = false;
                break;
            }
            // Reached for an 800 from openCamera or from the already-on shortcut; it releases the
            // camera and returns false, so the return value matches the new state.
            case 800: {
                flashlightOn = false;
                camera.releaseCamera();
                callback.onFlashlightOff(context);
                flashlightState = false;
                break;
            }
        }
        return flashlightState;
    }

    @Override public boolean isFlashlightOn() {
        return flashlightOn;
    }

    @Override public void stopListening() {
        // no op
    }

    @Override public void reInitOnPluginExpand() {
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The camera is opened here only to read its current flash mode.
                int cameraResult = camera.openCamera();

                switch (cameraResult) {
                    case 200: {
                        Logger.w(TAG, "Lollipop.reInitFlashlightOnPluginExpand() - sucess code");
                        Camera.Parameters params = camera.getParameters();
                        // Counts as on when no parameters are returned; otherwise on only when the
                        // flash mode is torch.
                        flashlightOn = true;
                        if (params != null) {
                            flashlightOn = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
                        }
                        Logger.d(TAG, "reInitFlashlightOnPluginExpand() - mstatus = " + flashlightOn);
                        // The callback receives the inverse of flashlightOn, and the camera is
                        // released because it was opened only for this read.
                        callback.onFlashlightStateChanged(!flashlightOn);
                        camera.releaseCamera();
                        break;
                    }
                    case 400: {
                        Logger.w(TAG, "Lollipop.reInitFlashlightOnPluginExpand() - camera is already in use!");
                        // Camera in use: reports false and leaves flashlightOn as it was.
                        callback.onFlashlightStateChanged(false);
                        break;
                    }
                    // in case of any other result - user will handle problem with turning on the flashlight
                }
                // Counted after every result, including the ones the switch does not handle.
                incrementAttempts();
            }
        });
    }

    @Override public void notifyPluginReady() {
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The callback runs before the attempt is counted, both on the serial executor.
                callback.onReinitDone();
                incrementAttempts();
            }
        });
    }

    @Override public void onPermissionChanged(boolean isPermissionGranted) {
        //no op
    }
}
