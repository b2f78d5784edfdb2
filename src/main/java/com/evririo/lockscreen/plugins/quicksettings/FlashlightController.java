/*
 * Contract for the flashlight controllers, backed either by the legacy Camera API or by camera2.
 * Flash support can be reported both through the return value and through FlashSupportCallback.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.hardware.Camera;

import java.util.List;

public interface FlashlightController {
    /**
     * Returns a status code; the implementations here use 200 for an opened or flash-capable
     * camera, 400 for failure and 800 for a camera already held.
     */
    int openCamera();

    void releaseCamera();

    void stopPreview();

    void turnOnFlashlight(Camera.ErrorCallback cb);

    boolean queryFlashSupport(FlashSupportCallback callback);

    boolean reportFlashSupport(FlashSupportCallback callback);

    void setFlashMode(String mode);

    boolean isCameraAvailable();

    Camera.Parameters getParameters();

    List<String> getSupportedFlashModes();

    /**
     * Receives the flash support result from queryFlashSupport and reportFlashSupport.
     */
    interface FlashSupportCallback {
        void onFlashSupportResult(boolean isSupported);
    }

}
