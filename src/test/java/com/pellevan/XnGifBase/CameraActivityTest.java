package com.pellevan.XnGifBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	@Test
	public void launcherShowsPreview() {
		Launch.cameras(false);
		CameraActivity activity = Launch.camera().get();
		ViewGroup preview = (ViewGroup) activity.findViewById(R.id.layoutPreview);
		assertEquals(1, preview.getChildCount());
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
	}
}
