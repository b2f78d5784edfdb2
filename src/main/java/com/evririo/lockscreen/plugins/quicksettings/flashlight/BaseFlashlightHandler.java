/*
 * Holds the state and camera steps shared by the flashlight handlers, and picks the subclass for
 * the running Android version. Subclasses switch the torch and keep flashlightOn, which
 * isFlashlightOn reports. The attempt counter only grows through incrementAttempts, stops at two
 * and goes back to zero through resetAttempts. applyFlashMode and releaseCamera reach the hardware
 * through the FlashlightController passed in by the subclass.
 */
package com.evririo.lockscreen.plugins.quicksettings.flashlight;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.plugins.quicksettings.FlashlightController;
import com.evririo.lockscreen.plugins.quicksettings.QuickSettingsBuilder;
import com.evririo.lockscreen.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for flashlight handler. Common logic like communication with camera and handling max attempts. <br>
 */
public abstract class BaseFlashlightHandler implements FlashlightHandler {

    protected final FlashlightCallback callback;
    protected FlashlightController camera;
    /**
     * Counts re-init and ready notifications from subclasses; incrementAttempts stops it at 2.
     */
    protected AtomicInteger                  attemptCount = new AtomicInteger(0);
    /**
     * Written by subclasses when they change or learn the torch state; read back by
     * isFlashlightOn.
     */
    protected boolean flashlightOn;

    public BaseFlashlightHandler(final FlashlightController camera, FlashlightCallback callback) {
        this.callback = callback;
        this.camera = camera;
    }

    public static FlashlightHandler createHandler(final QuickSettingsBuilder builder, final Context context) {
        // From API 23 (M) the camera2 handler is built with the context; below that, the legacy
        // handler gets only the builder, which serves as its callback.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                new MarshmallowFlashlightHandler(builder, context):
                new LegacyFlashlightHandler(builder);
    }

    @Override
    public boolean applyFlashMode(final FlashlightController.FlashSupportCallback supportCallback) {
        boolean hasFlashMode = false;
        // If the supported flash modes are already known, support is reported without opening the
        // camera.
        if(camera.getSupportedFlashModes() != null){
            hasFlashMode = camera.reportFlashSupport(supportCallback);
        }
        else{
            int cameraResult = camera.openCamera();
            // Support is queried when openCamera returns 200 or 800, but the camera is released
            // only on 200, so after an 800 it is left as it was.
            if (cameraResult == 200 || cameraResult == 800) {
                hasFlashMode = camera.queryFlashSupport(supportCallback);
            } else if (cameraResult == 400) {
                // in case of camera busy - treat camera as not supported
                Logger.w(TAG, "hasFlashFeature() - Camera exception! camera is in use!");
            }
            if (cameraResult == 200) {
                camera.releaseCamera();
            }
        }

        return hasFlashMode;
    }


    @Override public boolean isFlashAvailable() {
        // With no controller the flash counts as unavailable.
        return (camera == null) ? false:camera.isCameraAvailable();
    }

    @Override public void resetAttempts() {
        attemptCount.set(0);
    }

    protected void incrementAttempts() {
        // Example: from 0, two calls give 2 and a third call leaves it at 2, so
        // isMaxAttemptsReached can become true and stay true until resetAttempts.
        if (attemptCount.get() < 2) {
            attemptCount.set(attemptCount.get() + 1);
        }
    }
    @Override public boolean isMaxAttemptsReached() {
        return attemptCount.get() == 2;
    }

    @Override public void releaseCamera() {
        // Runs asynchronously on the queue executor and returns at once; inside, flash mode goes
        // off before the preview stops and the camera is released.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {
            @Override public void run() {
                camera.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.stopPreview();
                camera.releaseCamera();
            }
        });
    }

    @Override
    public boolean isFlashlightOn(){
        return flashlightOn;
    }

    public interface FlashlightCallback {
        void onFlashlightStateChanged(boolean state);

        void onQuickSettingUpdated(int id, boolean state, int value);

        /**
         * Flashlight was turned on callback.
         */
        public void onFlashlightOn(Context context);

        /**
         * Flashlight was turned off callback.
         */
        public void onFlashlightOff(Context context);

        /**
         * Being called whenever flashlight item should refresh its state.
         */
        public void onReinitDone();
    }
}
