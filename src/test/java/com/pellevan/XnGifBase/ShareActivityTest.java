package com.pellevan.XnGifBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	@Test
	public void opensPlaysAndStopsCleanly() throws Exception {
		ActivityController<ShareActivity> controller = Launch.share(3);
		Thread player = ReflectionHelpers.getField(controller.get(), "mPlayingThread");
		Thread.sleep(300);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) controller.get().findViewById(R.id.imageView)).getDrawable());
		controller.pause().stop().destroy();
		player.join(2000);
		assertFalse(player.isAlive());
	}
}
