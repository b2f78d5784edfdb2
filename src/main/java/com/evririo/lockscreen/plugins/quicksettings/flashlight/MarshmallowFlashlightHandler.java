/*
 * Runs the torch through the camera2 CameraManager on API 23 and above. Torch changes reach this
 * class through a TorchCallback that is registered when the plugin expands and unregistered by
 * stopListening; it keeps flashlightOn in step and updates the quick setting. A permission grant
 * reported through onPermissionChanged is held until the next expand, which then reports the
 * flashlight as on once. The camera id comes from a supplier that scans the camera list on every
 * call.
 */
package com.evririo.lockscreen.plugins.quicksettings.flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.quicksettings.Camera2FlashlightController;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Supplier;

/**
 * Android API 23+ exclusively.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MarshmallowFlashlightHandler extends BaseFlashlightHandler {

    /**
     * Used both for torch control and to list cameras and read their characteristics.
     */
    private CameraManager cameraManager;

    private Context mContext;
    /**
     * Pending grant flag: set by onPermissionChanged and cleared by consumePermissionRequest on
     * the next expand.
     */
    private boolean permissionGranted = false;

    /**
     * Built in the constructor; each get() rescans all cameras instead of caching the id.
     */
    private Supplier<String> cameraIdSupplier = null;

    public MarshmallowFlashlightHandler(FlashlightCallback callback, Context context) {
        // The controller is given its own CameraManager lookup from the same context.
        super(new Camera2FlashlightController((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)), callback);
        this.mContext = context;
        cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        cameraIdSupplier = createCameraIdSupplier();
    }

    private CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeUnavailable(String cameraId) {
            Logger.d(TAG, "onTorchModeUnavailable() - torch available!!!!");
        }
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            // Only events for the camera chosen by the supplier count; each event rescans the
            // camera list through get().
            if(cameraId.equals(cameraIdSupplier.get())){
                Logger.d(TAG, "Camera Id: "+cameraId+", onTorchModeChanged() - flashlight state: " + enabled);
                // Keeps flashlightOn in step with the system torch, including changes not made
                // through turnOnFlashlight2.
                flashlightOn = enabled;
                callback.onQuickSettingUpdated(R.id.flashlight_quick_setting, enabled, 0);
            }
        }
    };

    private void registerTorchCallback() {
        // The main looper makes torch events, and so onQuickSettingUpdated, arrive on the UI
        // thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        cameraManager.registerTorchCallback(torchCallback, uiHandler);
    }

    /**
     * Toggles, despite the name. flashlightOn is flipped before setTorchMode is called. If that
     * call throws, the exception is logged and flashlightOn is flipped back.
     */
    @Override public boolean turnOnFlashlight2(Context context) {
        Logger.d(TAG, "MarshmallowFlashlightHandler.turnOnFlashlight() - set flashLightEnabled to TRUE!");
        try {
            // Flipped first so setTorchMode receives the wanted state.
            flashlightOn = !flashlightOn;
            String mCameraId = cameraIdSupplier.get();

            Logger.d(TAG, "turnOnFlashlight() - Back Camera - " + mCameraId);
            cameraManager.setTorchMode(mCameraId, flashlightOn);
        }
        catch (Exception e) {
            Logger.logWithArgs(TAG, "turnOnFlashlight() - exception is thrown!", e);
            flashlightOn = !flashlightOn;
        }
        // Returns the new state, or the old one when setTorchMode threw.
        return flashlightOn;
    }

    @Override
    public void reInitOnPluginExpand() {
        // A pending grant makes the setting show on once, whatever flashlightOn holds, and is
        // cleared here.
        final boolean hasFlashlightOn = consumePermissionRequest() || flashlightOn;
        // Registered on each expand; CameraManager also reports the current torch state of flash
        // units on registration.
        registerTorchCallback();
        // force refresh
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onQuickSettingUpdated(R.id.flashlight_quick_setting, hasFlashlightOn, 0);
                // The attempt is counted on the UI thread, after the refresh.
                incrementAttempts();
            }
        });
    }

    @Override public void notifyPluginReady() {
        // No UI work here; only counts an attempt.
        incrementAttempts();
    }

    /**
     * @return true if a permission grant was pending; the pending grant is cleared
     */
    private boolean consumePermissionRequest() {
        boolean permissionConsumed = false;
        if(permissionGranted){
            permissionGranted = false;
            permissionConsumed = true;
        }
        return permissionConsumed;
    }

    @Override public void stopListening() {
        cameraManager.unregisterTorchCallback(torchCallback);
    }

    @Override public void onPermissionChanged(boolean isPermissionGranted) {
        Logger.d(TAG, "onFlashlightPermissionStateChanged() - state = "+isPermissionGranted);
        permissionGranted = isPermissionGranted;
    }

    /**
     * @return Supplier with the id of the first camera that has a flash unit, or "0" if none is found.
     */
    public Supplier<String> createCameraIdSupplier() {
        return new Supplier<String>() {
            @Override public String get() {
                // Stays "0" when no camera reports a flash unit or when listing throws.
                String mCameraId = "0";
                try {
                    for (String s : cameraManager.getCameraIdList()) {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(s);
                        Boolean flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        // The characteristic is a nullable Boolean, so null is treated as no
                        // flash.
                        if (flashSupported != null && flashSupported) {
                            mCameraId = s;
                            break;
                        }
                    }
                }catch(CameraAccessException e){
                    Logger.e(TAG, "Failed to find camera(s) in the device", e);
                }
                return mCameraId;
            }
        };
    }
}
