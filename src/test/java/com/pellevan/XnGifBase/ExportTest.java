/*
 * Tests the export panel of ShareActivity after a real capture, which has three frames in most
 * tests. share taps the share button and clicks the panel button whose text matches. It then polls
 * the export AsyncTask, read by reflection, until it finishes, idling the main looper so the
 * task's main-thread work and toasts run. sharedFile unwraps the chooser intent to reach the file
 * in its stream extra. The tests check the saved GIF's folder and frame count, inverse direction,
 * a GIF with a picked border, MP4 output for an app that takes video, and closing the panel with
 * back.
 */
package com.pellevan.XnGifBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sharing from the share screen, opened after a real capture of three frames. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/** Taps entry which of the share panel and waits for the export it starts. */
	static void share(ShareActivity activity, String which) throws InterruptedException {
		Launch.click(activity, R.id.share_button);
		ViewGroup panel = (ViewGroup) activity.findViewById(R.id.backShare);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Buttons are matched by their text, so labels such as "save", "send" and "instagram" must
		// equal the button text exactly. Every matching child is clicked.
		for (int i = 0; i < panel.getChildCount(); i++)
			if (((Button) panel.getChildAt(i)).getText().toString().equals(which))
				panel.getChildAt(i).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// The field is null if no export started, and then the loop does not wait.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "mExportTask");
		while (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			Thread.sleep(20);
			// Idling lets the task's main-thread steps run while the background work goes on, with
			// a 20 ms sleep between checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The file shared through the chooser that was started last. */
	static File sharedFile(ShareActivity activity) {
		// This consumes the started intent, so each share must be followed by at most one read.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return new File(((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void saveWritesTheGifAndSendSharesTheSameFile() throws Exception {
		ShareActivity activity = Launch.share(3).get();
		share(activity, "save");
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast.endsWith(".gif saved"));
		// The toast reads the file path followed by " saved", so cutting that suffix gives the GIF
		// file.
		File gif = new File(toast.substring(0, toast.length() - " saved".length()));
		// The output folder comes back with a trailing separator, so the parent path gets one
		// added before comparing.
		assertEquals(SettingsHelper.getOutputFolder(activity), gif.getParent() + File.separator);
		assertEquals(3, NativeEngineTest.readGif(gif, new int[1]).size());
		gif.delete();
		share(activity, "send");
		// File equality compares paths, so this checks that send names the same path that save
		// wrote.
		assertEquals(gif, sharedFile(activity));
		Launch.click(activity, R.id.directionInverse);
		share(activity, "send");
		// With inverse direction, the first GIF frame is the last grey captured.
		assertEquals(ShareScreenTest.GREYS[2], NativeEngineTest.readGif(sharedFile(activity), new int[1]).get(0).getRGB(120, 120));
	}

	@Test
	public void withAFramePickedTheGifIsDrawnInJavaInTheChosenDirection() throws Exception {
		ShareActivity activity = Launch.share(3).get();
		Launch.click(activity, R.id.tabFrame);
		// Taps frame item 1 of the frame tab's list, so the GIF is drawn with that border.
		ShareScreenTest.tap(activity, R.id.frameList, 1);
		Launch.click(activity, R.id.directionInverse);
		share(activity, "send");
		List<BufferedImage> gif = NativeEngineTest.readGif(sharedFile(activity), new int[1]);
		assertEquals(3, gif.size());
		assertEquals(240, gif.get(0).getWidth());
		assertEquals(ShareScreenTest.GREYS[2], gif.get(0).getRGB(120, 120));
		// Inverse direction reverses the three frames: the first is GREYS[2] and the third is
		// GREYS[0].
		assertEquals(ShareScreenTest.GREYS[0], gif.get(2).getRGB(120, 120));
	}

	@Test
	public void namedAppGetsAnMp4AndSoDoesSaveAsMovie() throws Exception {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.instagram.android";
		app.activityInfo.name = "com.instagram.share.ShareHandler";
		shadowOf(Launch.context().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), app);
		ShareActivity activity = Launch.share(3).get();
		share(activity, "instagram");
		// peek leaves the intent queued, so sharedFile can still consume it below.
		Intent chooser = shadowOf(activity).peekNextStartedActivity();
		assertEquals("com.instagram.android", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		// ISO-8859-1 maps each byte to one char, so the MP4 box names can be searched as text.
		String mp4 = new String(Files.readAllBytes(sharedFile(activity).toPath()), "ISO-8859-1");
		assertTrue(mp4.contains("ftyp") && mp4.contains("moov"));

		// With export_movie set, save writes an .mp4 instead of a GIF.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("export_movie", true).commit();
		Launch.click(activity, R.id.directionInverse);
		share(activity, "save");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".mp4 saved"));
	}

	@Test
	public void backClosesTheSharePanel() {
		ShareActivity activity = Launch.share(2).get();
		Launch.click(activity, R.id.share_button);
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.backShare).getVisibility());
		// Back closes only the panel. The activity must not finish.
		assertFalse(activity.isFinishing());
	}
}
