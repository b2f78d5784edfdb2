/*
 * Turns orientation-sensor readings into two rotations: a camera rotation for the camera set by
 * setCameraId, which is stored for getCameraRotation, and a UI rotation sent to the host activity
 * through RotationCallback. Each known reading goes first to the camera step and then to the UI
 * step, and both snap the angle to the nearest multiple of 90. The context given to the
 * constructor must be an Activity that also implements RotationCallback, or the casts there throw.
 */
package com.evririo.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.evririo.lockscreen.utils.Logger;

public class RotationListener  extends OrientationEventListener {
	private RotationCallback listener;
	private Activity activity;
	
	private int cameraRotation;
	/**
	 * Stays 0 until setCameraId is called, so the camera rotation is computed for camera 0 by
	 * default.
	 */
	private int cameraId;

	/**
	 * Holds the last snapped UI orientation; -1 means no orientation has been accepted yet.
	 */
	private int lastOrientation;
	
	public RotationListener(Context cntxt) {
		super(cntxt, SensorManager.SENSOR_DELAY_NORMAL);
		
		listener = (RotationCallback) cntxt;
		activity = (Activity) cntxt;
		
		lastOrientation = -1;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation == ORIENTATION_UNKNOWN) return;
		
		updateCameraRotation(orientation);
		updateUiRotation(orientation);
	}

	private void updateCameraRotation(int orientation) {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(this.cameraId, cameraInfo);

		// Snaps to the nearest quarter turn, for example 130 becomes 175 / 90 * 90 = 90, and 350
		// becomes 360 because it is not reduced here; the % 360 below makes 360 act the same as 0.
		orientation = (orientation + 45) / 90 * 90;
		int rotation = 0;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (cameraInfo.orientation - orientation + 360) % 360;
		} else { // back-facing camera
			rotation = (cameraInfo.orientation + orientation) % 360;
		}

		this.cameraRotation = rotation;
	}

	private void updateUiRotation(int orientation) {
		// Compares the raw reading with the last snapped orientation, taking the shorter way round
		// the circle; only a reading more than 60 degrees away moves the UI, so with last 0 a
		// reading of 50 is ignored while 70 snaps to 90.
		int diff = Math.abs(orientation - lastOrientation);
		int diffFromMiddle = diff > 180 ? 360 - diff : diff;
		
		// don't change the value if orientation is not very stable
		if (diffFromMiddle <= 60)
			return;

		orientation = (orientation + 45) / 90 * 90 % 360;
		if (orientation != lastOrientation) {
			lastOrientation = orientation;

			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			switch (rotation) {
				default:
				case Surface.ROTATION_0:
					rotation = 0;
					break;

				case Surface.ROTATION_90:
					rotation = 90;
					break;

				case Surface.ROTATION_180:
					rotation = 180;
					break;

				case Surface.ROTATION_270:
					rotation = 270;
					break;
			}

			// Combines display rotation and device orientation, for example ROTATION_90 with
			// orientation 180 gives 360 - 270 = 90.
			int finialRotation = 360 - (rotation + lastOrientation) % 360;
			if (finialRotation == 360) // when rotation + lastOrientation is a multiple of 360, finialRotation = 0
				finialRotation = 0;
			
			listener.onRotate(finialRotation);
			Logger.i("RotationListener", "--> Rotate UI: " + finialRotation);
		}
		Logger.i("RotationListener", "--> Curr. Orientation: " + lastOrientation);
	}

	public int getCameraRotation() {
		return cameraRotation;
	}

	public RotationListener setCameraId(int cameraId) {
		this.cameraId = cameraId;
		return this;
	}
	
	public static interface RotationCallback {
		public void onRotate(int rotationInDegrees);
	}
}
