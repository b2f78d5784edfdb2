/*
 * Implements FlashlightController on the camera2 CameraManager for API 23. It only probes for
 * cameras and flash units: the preview, torch, release and flash-mode methods are empty, and the
 * parameter and mode getters return null. openCamera returns 200 when any camera reports a flash
 * unit and 400 otherwise. These are the same codes CameraFlashlightController returns for an
 * opened and an unopened camera.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.evririo.lockscreen.utils.Logger;

import java.util.List;

@TargetApi(23)
public class Camera2FlashlightController implements FlashlightController {

    protected static final String TAG = Camera2FlashlightController.class.getSimpleName();

    private CameraManager cameraManager;

    public Camera2FlashlightController(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    synchronized public int openCamera() {
        try {
            // Scans the ids in order and stops at the first with a flash. For example, with two
            // cameras where only the second reports FLASH_INFO_AVAILABLE true, the result is 200
            // after the second check. A null characteristic counts as no flash.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable != null && flashAvailable) {
                    return 200;
                }
            }
        } catch (CameraAccessException e) {
            Logger.e(TAG, "Failed to find camera(s) with flashlight", e);
        }
        // Reached when no camera reports a flash or when listing or reading a camera throws
        // CameraAccessException.
        return 400;
    }

    @Override
    public boolean isCameraAvailable() {
        try {
            // True as soon as at least one camera id is listed, whether or not it has a flash.
            return cameraManager.getCameraIdList().length > 0;
        } catch (CameraAccessException e) {
            Logger.e(TAG, "Failed to find camera(s)", e);
        }
        return false;
    }

    @Override
    synchronized public void releaseCamera() {

    }

    @Override
    public void stopPreview() {

    }

    @Override
    public void turnOnFlashlight(Camera.ErrorCallback cb) {

    }

    @Override
    public boolean queryFlashSupport(FlashSupportCallback callback) {
        // Will be always supported
        return true;
    }

    @Override
    public boolean reportFlashSupport(FlashSupportCallback callback) {
        // Returns false without invoking the callback, while queryFlashSupport returns true, also
        // without invoking it.
        return false;
    }

    @Override
    public void setFlashMode(String mode) {
    }

    @Override
    public Camera.Parameters getParameters() {
        return null;
    }

    @Override
    public List<String> getSupportedFlashModes() {
        return null;
    }

}
