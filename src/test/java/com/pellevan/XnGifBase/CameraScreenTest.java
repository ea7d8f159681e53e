/*
 * Drives the camera activity through Robolectric as the launcher starts it and checks the
 * recording modes, the mode, ratio, flash and switch buttons, and orientation rounding. Before
 * each test a back and a front shadow camera are registered. Each launch commits a record mode and
 * a four-frame cap to the default shared preferences before the activity is built. The test then
 * feeds one-colour preview frames through Launch and reads the next started activity to see
 * whether recording ended and opened the share screen. Frame counts and sizes are read back from
 * static CameraActivity methods.
 */
package com.pellevan.XnGifBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
	/**
	 * Kept so the settings test can recreate the activity and then pause, stop and destroy it.
	 */
	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;

	@Before
	public void setUp() {
		// Registering the front camera as id 1 gives the switch button a second camera to move to.
		Launch.cameras(true);
	}

	/**
	 * The preferences are committed before the activity is built, so it sees them when it is set
	 * up; max_frames is stored as a string.
	 */
	private CameraActivity launch(int recordMode) {
		PreferenceManager.getDefaultSharedPreferences(Launch.context()).edit()
				.putInt("record_mode", recordMode).putString("max_frames", "4").commit();
		controller = Launch.camera();
		return activity = controller.get();
	}

	private void frames(int count) {
		// Each frame is mid-grey (luma 120, neutral chroma), and Launch.deliver sleeps 260 ms
		// before each one.
		for (int i = 0; i < count; i++)
			Launch.deliver(activity, Launch.frame(120, 128, 128));
	}

	private void click(int id) {
		Launch.click(activity, id);
	}

	private Intent started() {
		// Each call consumes one started intent, so a later call returns the next one, or null if
		// nothing else was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static int resourceOf(View image) {
		// The id of the resource the drawable was created from, which is how the icon tests
		// compare button images.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private CameraPreview preview() {
		// The preview is the first and only child of layoutPreview.
		return (CameraPreview) ((ViewGroup) activity.findViewById(R.id.layoutPreview)).getChildAt(0);
	}

	@Test
	public void launcherShowsThePreview() {
		launch(0);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layoutPreview)).getChildCount());
		assertNotNull(preview().getInstance());
	}

	@Test
	public void normalModeRecordsToMaxFramesAndOpensShareWithTheCaptures() {
		// Launch.record taps the camera button and delivers four frames (luma 80, 90, 100, 110).
		// With max_frames at 4, the fourth frame ends recording without a second tap.
		Intent intent = Launch.record(launch(0), 4);
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		ArrayList<String> uris = intent.getStringArrayListExtra("listUri");
		assertEquals(4, uris.size());
		for (int i = 0; i < 4; i++) {
			// The captures are numbered from 0 in recording order, capture-0.jpg to capture-3.jpg.
			assertTrue(uris.get(i).endsWith("capture-" + i + ".jpg"));
			assertTrue(new File(uris.get(i)).isFile());
		}
	}

	@Test
	public void normalModeTapStopsOnlyOnceTwoFramesExist() {
		launch(0);
		click(R.id.camera_button);
		frames(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.label).getVisibility());
		// A tap with only one frame recorded must not stop recording, so nothing is started yet.
		click(R.id.camera_button);
		assertNull(started());
		frames(1);
		// Once a second frame exists, the same tap stops recording and opens the share screen with
		// both frames.
		click(R.id.camera_button);
		assertEquals(2, started().getStringArrayListExtra("listUri").size());
	}

	@Test
	public void enhancedModePausesContinuesAndFinishesOrCancels() {
		launch(1);
		click(R.id.camera_button);
		frames(1);
		// In enhanced mode the second tap pauses and shows top_bar2 instead of finishing.
		click(R.id.camera_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar2).getVisibility());
		frames(1);
		// The frame delivered while paused is not counted, so the count stays at 1.
		assertEquals(1, CameraActivity.invokeGetNumberOfFrames());
		click(R.id.camera_button);
		frames(1);
		click(R.id.camera_button);
		click(R.id.button_ok);
		// The ok button ends recording and passes both frames to the share screen. The frame from
		// the pause was dropped, so the list holds 2 URIs, not 3.
		assertEquals(2, started().getStringArrayListExtra("listUri").size());

		click(R.id.camera_button);
		frames(1);
		click(R.id.camera_button);
		// Cancel throws the take away. top_bar2 hides, the mode button comes back, the count drops
		// to 0 and no activity is started.
		click(R.id.button_cancel);
		assertEquals(View.GONE, activity.findViewById(R.id.top_bar2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mode_button).getVisibility());
		assertEquals(0, CameraActivity.invokeGetNumberOfFrames());
		assertNull(started());
	}

	@Test
	public void stopMotionTakesOneFrameATap() {
		launch(2);
		click(R.id.camera_button);
		frames(2);
		// Stop motion keeps only one of the two frames delivered after each tap.
		assertEquals(1, CameraActivity.invokeGetNumberOfFrames());
		click(R.id.camera_button);
		frames(2);
		assertEquals(2, CameraActivity.invokeGetNumberOfFrames());
	}

	@Test
	public void modeButtonCyclesWithIconAndInfo() {
		launch(0);
		// The mode starts at 0, so three clicks step through 1 and 2 and then wrap back to 0.
		int[] icons = { R.drawable.mode_1, R.drawable.mode_2, R.drawable.mode_0 };
		int[] names = { R.string.mode_1, R.string.mode_2, R.string.mode_0 };
		for (int i = 0; i < 3; i++) {
			click(R.id.mode_button);
			assertEquals(icons[i], resourceOf(activity.findViewById(R.id.mode_button)));
			assertEquals(activity.getString(names[i]), ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
		}
	}

	@Test
	public void ratioAndDeviceTurnShapeTheFrames() {
		launch(0);
		// Ratio is selected by default, which gives square frames: 480 by 480 cut from the 640 by
		// 480 preview.
		assertTrue(activity.findViewById(R.id.ratio_camera).isSelected());
		Launch.record(activity, 4);
		assertEquals(480, CameraActivity.invokeGetFrameWidth());
		assertEquals(480, CameraActivity.invokeGetFrameHeight());

		click(R.id.ratio_camera);
		assertFalse(activity.findViewById(R.id.ratio_camera).isSelected());
		Launch.record(activity, 4);
		assertEquals(480, CameraActivity.invokeGetFrameWidth());
		// With ratio off, the frame keeps the whole preview but stands upright, 480 wide and 640
		// tall.
		assertEquals(640, CameraActivity.invokeGetFrameHeight());

		// The orientation listener is a private field, so the test reads it by reflection and
		// calls it directly.
		OrientationEventListener listener = ReflectionHelpers.getField(activity, "mOrientationEventListener");
		listener.onOrientationChanged(90);
		assertNotNull(activity.findViewById(R.id.camera_button).getAnimation());
		Launch.record(activity, 4);
		// After a 90 degree turn of the device the frame lies on its side, 640 wide.
		assertEquals(640, CameraActivity.invokeGetFrameWidth());
	}

	@Test
	public void flashAndSwitchAndTheSettingsAreKept() {
		launch(0);
		click(R.id.flash_camera);
		assertEquals(R.drawable.flash_on, resourceOf(activity.findViewById(R.id.flash_camera)));
		// Flash on must change both the icon and the camera parameters of the live preview.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, preview().getInstance().getParameters().getFlashMode());
		click(R.id.switch_camera);
		assertEquals(1, preview().getCameraId());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, preview().getInstance().getParameters().getFlashMode());
		// Switching replaces the preview instead of adding one, and keeps the flash mode on the
		// new camera.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layoutPreview)).getChildCount());
		click(R.id.ratio_camera);
		click(R.id.mode_button);

		// Recreate and then a fresh launch after destroy must both keep the camera id, ratio,
		// flash and mode chosen above. One mode click from 0 gives mode_1.
		activity = controller.recreate().get();
		assertEquals(1, preview().getCameraId());
		assertFalse(activity.findViewById(R.id.ratio_camera).isSelected());
		controller.pause().stop().destroy();
		activity = Launch.camera().get();
		assertEquals(1, preview().getCameraId());
		assertFalse(activity.findViewById(R.id.ratio_camera).isSelected());
		assertEquals(R.drawable.flash_on, resourceOf(activity.findViewById(R.id.flash_camera)));
		assertEquals(R.drawable.mode_1, resourceOf(activity.findViewById(R.id.mode_button)));
	}

	@Test
	public void roundOrientationKeepsTheCurrentValueNearABoundary() {
		assertEquals(90, CameraHelper.roundOrientation(80, 0));
		// With the current value at 0, the input 49 stays at 0 even though it is nearer 90 (41
		// against 49), while 50 moves to 90.
		assertEquals(0, CameraHelper.roundOrientation(49, 0));
		assertEquals(90, CameraHelper.roundOrientation(50, 0));
		// 320 stays at 0, since 360 is 40 away and 270 is 50 away. 300 is 30 from 270 and turns to
		// it.
		assertEquals(0, CameraHelper.roundOrientation(320, 0));
		assertEquals(270, CameraHelper.roundOrientation(300, 0));
		// With no current value, 140 simply rounds to the nearest of the four, 180.
		assertEquals(180, CameraHelper.roundOrientation(140, OrientationEventListener.ORIENTATION_UNKNOWN));
	}
}
