/*
 * Drives the torch through the legacy android.hardware.Camera API, holding at most one opened
 * back-facing camera in the camera field. The expected order is: openCamera, then
 * queryFlashSupport (its first call reads from the open camera), then turnOnFlashlight.
 * stopPreview and releaseCamera then turn the light off and free the device. openCamera returns
 * 200 when it opens a camera, 400 when it cannot, and 800 when one is already held. The flash mode
 * list is cached after the first query and kept across releases.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.evririo.lockscreen.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraFlashlightController implements FlashlightController {

    protected static final String TAG = CameraFlashlightController.class.getSimpleName();

    private Camera camera;
    private List<String> supportedFlashModes;

    @Override
	public int openCamera() {
        // 800 is kept when a camera is already held, so no second open is attempted.
        int result = 800;

		if (camera != null)
		{
            Logger.logFormatted(TAG, "openCamera() - Camera code = %s, is last used = %b", 800, true);
		} else {
            camera = openCameraByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            Logger.logFormatted(TAG, "openCamera() - Camera code = %s, is last used = %b", 200, camera != null);
            Logger.logFormatted(TAG, "openCamera() - Camera code = %s, is last used = %b", 200, camera != null);
            // 200 when the back camera opened, 400 when none exists or opening it failed.
            result = camera != null ? 200 : 400;
        }

        return result;
	}

    @Override
    public boolean isCameraAvailable() {
        // With no camera held, a back camera is opened and released at once just to probe it; with
        // one held, the answer is true without any check.
        if (camera == null) {
            Camera c = openCameraByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (c != null) {
                c.release();
                return true;
            }
            return false;
        }
        return true;
    }

    // Opens the first camera with the given facing; null if none or opening it fails
    private Camera openCameraByFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns on the first camera with a matching facing. If opening it throws, for example
        // because another app holds it, the result is null and later cameras with the same facing
        // are not tried.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(i);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
	synchronized public void releaseCamera() {
		if (camera != null) {
			camera.release();
			// Clearing the field lets the next openCamera open the device again;
			// supportedFlashModes is left cached.
			camera = null;

			Logger.d(TAG, "releaseCamera() - isLastUsed = false");
		}
	}

    @Override
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void turnOnFlashlight(Camera.ErrorCallback cb) {
        try {
            // The camera must already be open. The legacy API needs a preview target, so an unused
            // SurfaceTexture is attached, and torch mode is set before startPreview so the light
            // comes on with the preview.
            camera.setPreviewTexture(new SurfaceTexture(0));
            setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setErrorCallback(cb);
            camera.startPreview();
        } catch (IOException e) {
            Logger.e(TAG, "turnOnFlashlight()) - exception is thrown", e);
        }
    }

    @Override
    public boolean queryFlashSupport(final FlashSupportCallback callback) {
        boolean result = false;
        // A cached list is reused. Only the first call reads parameters, and that call needs an
        // open camera.
        if (supportedFlashModes != null) {
            result = reportFlashSupport(callback);
        } else {
            supportedFlashModes = camera.getParameters().getSupportedFlashModes();
            if (supportedFlashModes == null) {
                // A camera with no flash reports null; storing an empty list keeps
                // reportFlashSupport from failing and prevents asking the camera again.
                supportedFlashModes = new ArrayList<String>();
            }
            result = reportFlashSupport(callback);
        }
        return result;
    }

    @Override
    public boolean reportFlashSupport(final FlashSupportCallback callback) {
        // Supported when the list is non-empty and does not contain only FLASH_MODE_OFF
        boolean result = false;
        // Examples: an empty list gives false, ["off"] gives false and ["off", "torch"] gives
        // true. supportedFlashModes must already be set by queryFlashSupport.
        if ((!supportedFlashModes.isEmpty()) &&
            !(supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
            result = true;
        }
        // The callback runs synchronously with the same value that is returned.
        callback.onFlashSupportResult(result);
        return result;
    }


	/**
	 * Enable/disable flashlight
	 */
	@Override
    public void setFlashMode(String mode) {
		// Without an open camera the call does nothing, so the mode is not remembered for a later
		// open.
		if (camera == null) {
			Logger.d(TAG, "setFlashlightMode() - mCamera is null! return!");
			return;
		}
		
		try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(mode);
			camera.setParameters(params);
		} catch (Exception e) {
			Logger.e(TAG, "setFlashlightMode()) - exception is thrown", e);
		}

	}

    @Override
    public Camera.Parameters getParameters() {
        // Null until openCamera succeeds and again after releaseCamera.
        return camera == null ? null : camera.getParameters();
    }

    @Override
    public List<String> getSupportedFlashModes() {
        // Null until queryFlashSupport has run once.
        return supportedFlashModes;
    }

}
