/*
 * Opens one camera when constructed, turns its preview to match the display, and passes each raw
 * preview buffer, with the current preview size, to a registered callback. The preview starts only
 * when the surface is created, through the SurfaceHolder callback registered in the constructor.
 * stop releases the camera and nulls it; after that, surfaceCreated and onPreviewFrame do nothing.
 */
package com.pellevan.XnGifBase;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The live preview of one camera. The constructor opens the camera and throws a RuntimeException
 * when it can't; every preview frame goes to the FrameAvailableCallback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public interface FrameAvailableCallback {
		void onFrameAvailable(byte[] data, int width, int height);
	}

	private Camera mCamera;
	private final int mCameraId;
	private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
	private FrameAvailableCallback mCallback;

	public CameraPreview(Context context, int cameraId) {
		super(context);
		mCameraId = cameraId;
		mCamera = Camera.open(cameraId);
		Camera.getCameraInfo(cameraId, mInfo);
		// The display rotation can only be read from an Activity; any other context is treated as
		// unrotated (0).
		int degrees = context instanceof Activity ? CameraHelper.getDisplayRotation((Activity) context) : 0;
		// A front camera's preview is mirrored, so its sensor orientation is added to the display
		// rotation and the sum negated, while a back camera subtracts. Example: front, sensor 270,
		// display 0 gives 360-270 = 90; back, sensor 90, display 90 gives 0.
		if (isFacing())
			mCamera.setDisplayOrientation((360 - (mInfo.orientation + degrees) % 360) % 360);
		else
			mCamera.setDisplayOrientation((mInfo.orientation - degrees + 360) % 360);
		// Registered before the preview starts, so frames reach onPreviewFrame from the first one
		// on.
		mCamera.setPreviewCallback(this);
		getHolder().addCallback(this);
	}

	public void setFrameAvailableCallback(FrameAvailableCallback callback) {
		mCallback = callback;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// mCamera is null after stop, so a frame that arrives after release is dropped.
		if (mCallback != null && mCamera != null) {
			// The size is read from the camera on each frame rather than kept, so it matches the
			// current preview parameters.
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mCallback.onFrameAvailable(data, size.width, size.height);
		}
	}

	public void setFocus(boolean focus) {
		Camera.Parameters params = mCamera.getParameters();
		List<String> modes = params.getSupportedFocusModes();
		// Continuous-video focus is set only when requested and listed by the camera; passing
		// false leaves the current mode as it is rather than switching it off.
		if (focus && modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			mCamera.setParameters(params);
		}
	}

	public boolean flashIsSupported() {
		List<String> modes = mCamera.getParameters().getSupportedFlashModes();
		// Either torch or on counts as support, because setFlashMode falls back from torch to on.
		return modes != null && (modes.contains(Camera.Parameters.FLASH_MODE_TORCH) || modes.contains(Camera.Parameters.FLASH_MODE_ON));
	}

	/**
	 * 0 turns the flash off, 1 on: as a torch where the camera has one, since frames come from the
	 * preview.
	 */
	public void setFlashMode(int mode) {
		// Returning here also means getSupportedFlashModes below is non-null.
		if (!flashIsSupported())
			return;
		Camera.Parameters params = mCamera.getParameters();
		if (mode == 0)
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		else if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		else
			params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		mCamera.setParameters(params);
	}

	public Camera getInstance() {
		return mCamera;
	}

	/**
	 * True for a front camera.
	 */
	public boolean isFacing() {
		return mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public int getCameraId() {
		return mCameraId;
	}

	public void stop() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			// The callback is cleared before stopping so that no frame is delivered for a released
			// camera, and the field is nulled so that a second stop does nothing.
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera may already have been released by stop before the surface appears; then
			// no preview starts.
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
		} catch (IOException e) {
			// A failure is only logged; the view stays blank and no error reaches the caller.
			Log.d("CameraPreview", "Cannot start the preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
