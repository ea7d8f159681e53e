/*
 * Covers gallery import through the polypicker image picker, the max_frames setting made on the
 * settings screen, and the share screen's ad banner and Pro purchase button. picture writes
 * one-colour JPEGs into the public Pictures folder so the picker has items to list. The import
 * test builds the picker from the intent the camera started for a result, checks two items,
 * confirms, and hands the result back to the camera by hand. It then repeats the import and
 * cancels it.
 */
package com.pellevan.XnGifBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;

import nl.changer.polypicker.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Import from the gallery, the settings screen, and the ads and Pro button of the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportSettingsAdsTest {
	private static void picture(String name, int width, int height) throws Exception {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// An opaque colour, so the JPEG keeps a plain fill.
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void importedPicturesBecomeTheFramesOfTheShareScreen() throws Exception {
		picture("a.jpg", 64, 48);
		picture("b.jpg", 80, 60);
		// Only a back camera is registered for these tests.
		Launch.cameras(false);
		CameraActivity camera = Launch.camera().get();
		Launch.click(camera, R.id.import_button);
		// The picker intent is kept and used again for the cancelled second import.
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
		ListView list = findList(picker.getWindow().getDecorView());
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		((ViewGroup) list.getParent()).getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Robolectric does not route the picker's result on its own, so it is handed to the camera
		// here.
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(ShareActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, CameraActivity.invokeGetNumberOfFrames());
		// The frame width is expected to be 48 after importing a 64 by 48 and an 80 by 60 picture.
		assertEquals(48, CameraActivity.invokeGetFrameWidth());

		Launch.click(camera, R.id.import_button);
		// Clears what the second import click queued, so the null check below sees only what a
		// cancelled result starts.
		shadowOf(camera).clearNextStartedActivities();
		picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
		picker.onBackPressed();
		shadowOf(camera).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertNull(shadowOf(camera).getNextStartedActivity());
		// A cancelled pick leaves the two frames of the first import in place.
		assertEquals(2, CameraActivity.invokeGetNumberOfFrames());
	}

	/**
	 * Depth-first search that returns the first ListView under view, or null if there is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		// The instanceof test in the condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	@Test
	public void maxFramesFromTheSettingsScreenEndsTheRecording() {
		Launch.cameras(false);
		CameraActivity camera = Launch.camera().get();
		Launch.click(camera, R.id.settings);
		Intent settings = shadowOf(camera).getNextStartedActivity();
		// The settings screen is built from the intent the settings button started.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, settings).setup().get();
		((EditTextPreference) info.findPreference("max_frames")).setText("2");
		// The camera is already running when max_frames is set, yet it is expected to stop and
		// open the share screen after two frames.
		assertEquals(2, Launch.record(camera, 2).getStringArrayListExtra("listUri").size());
	}

	@Test
	public void bannerAndPurchaseButtonUntilInappIsSet() {
		ShareActivity share = Launch.share(2).get();
		ViewGroup ads = (ViewGroup) share.findViewById(R.id.adLayout);
		// Without the inapp flag, the first child of adLayout is a banner AdView.
		assertTrue(ads.getChildAt(0) instanceof AdView);
		Launch.click(share, R.id.purchase_button);
		Intent store = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The purchase button opens a VIEW intent at Config.marketLinkForPro.
		assertEquals(Config.marketLinkForPro(share), store.getData());

		PreferenceManager.getDefaultSharedPreferences(share).edit().putBoolean("inapp", true).commit();
		try {
			share = Robolectric.buildActivity(ShareActivity.class).setup().get();
			// With inapp set, a new share screen has no banner and hides the purchase button.
			assertEquals(0, ((ViewGroup) share.findViewById(R.id.adLayout)).getChildCount());
			assertEquals(View.GONE, share.findViewById(R.id.purchase_button).getVisibility());
		} finally {
			// Config.isPro is static and outlives the activity, so it is reset here to keep other
			// tests off the Pro path.
			Config.isPro = false;
		}
	}
}
