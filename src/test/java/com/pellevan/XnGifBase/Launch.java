package com.pellevan.XnGifBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Starts the app as the launcher does, with cameras, and feeds it preview frames. */
class Launch {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A back camera as id 0 and, with front, a front camera as id 1. */
	static void cameras(boolean front) {
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		if (front) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(1, info);
		}
	}

	static ActivityController<CameraActivity> camera() {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return Robolectric.buildActivity(CameraActivity.class, intent).setup();
	}

	/** A 640x480 NV21 frame of one colour. */
	static byte[] frame(int y, int u, int v) {
		byte[] data = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i < 640 * 480 ? y : (i % 2 == 0 ? v : u));
		return data;
	}

	/** Delivers a preview frame 250 ms after the last one (app classes see the real clock). */
	static void deliver(Activity activity, byte[] data) {
		try {
			Thread.sleep(260);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		CameraPreview preview = (CameraPreview) ((android.view.ViewGroup) activity.findViewById(R.id.layoutPreview)).getChildAt(0);
		shadowOf(preview.getInstance()).invokePreviewCallback(data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records count frames in the camera screen's current mode, ending with the automatic stop. */
	static Intent record(Activity activity, int count) {
		click(activity, R.id.camera_button);
		for (int i = 0; i < count; i++)
			deliver(activity, frame(80 + i * 10, 128, 128));
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The share screen opened after a real capture of count frames. */
	static ActivityController<ShareActivity> share(int count) {
		cameras(false);
		android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString("max_frames", "" + count).commit();
		Intent intent = record(camera().get(), count);
		return Robolectric.buildActivity(ShareActivity.class, intent).setup();
	}

	/** The index of colour in greys, or -1. */
	static int greyIndex(int[] greys, int colour) {
		for (int i = 0; i < greys.length; i++)
			if (greys[i] == colour)
				return i;
		return -1;
	}
}
