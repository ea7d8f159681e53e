package com.pellevan.XnGifBase;

import android.app.Activity;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

public class CameraHelper {
	/**
	 * How far past the half-way point between two right angles the device must turn before the
	 * rounded orientation follows it.
	 */
	private static final int ORIENTATION_HYSTERESIS = 5;

	private final Activity mActivity;

	public CameraHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Rounds the sensor's degrees to 0, 90, 180 or 270. Near a boundary the current value is kept,
	 * so the buttons don't flicker between two orientations.
	 */
	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean changeOrientation = orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN;
		if (!changeOrientation) {
			int dist = Math.abs(orientation - orientationHistory);
			dist = Math.min(dist, 360 - dist);
			changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
		}
		if (changeOrientation)
			return ((orientation + 45) / 90 * 90) % 360;
		return orientationHistory;
	}

	/**
	 * The display's rotation in degrees.
	 */
	public static int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private boolean hasCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return true;
		}
		return false;
	}
}
