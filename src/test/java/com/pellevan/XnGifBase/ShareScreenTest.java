/*
 * Checks playback and editing on ShareActivity opened from a real three-frame capture. A
 * background thread plays the frames into imageView. shown polls that view's bitmap, idling the
 * main looper, until a pixel with nonzero alpha appears or two seconds pass, and greyIndex maps it
 * to one of the captured greys. order samples for a second and a half and collapses repeats into
 * the sequence of frames shown. The tests cover the thread stopping on destroy, a kept effect,
 * speed and direction, and text, font, colour, border and reset with preferences written on pause.
 */
package com.pellevan.XnGifBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The share screen, opened after a real capture of three grey frames. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
	/** The three captured greys as playback draws them. */
	static final int[] GREYS = { 0xFF4A4A4A, 0xFF565656, 0xFF616161 };

	/** Taps item position of a HorizontalListView. */
	static void tap(ShareActivity activity, int list, int position) {
		// Idling first lets the list lay out its children, so the item at position exists.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup view = (ViewGroup) activity.findViewById(list);
		View child = view.getChildAt(position);
		// x is the item's centre in list coordinates. y is half the item's height, so the item is
		// assumed to sit at the list's top.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point and time make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The colour of the picture that playback shows now. The playing thread puts a blank bitmap up before it
	 * fills it, so a read waits up to two seconds for a drawn frame.
	 */
	static int shown(ShareActivity activity) throws InterruptedException {
		ImageView image = (ImageView) activity.findViewById(R.id.imageView);
		int colour = 0;
		// A blank bitmap has alpha 0, so the loop runs until the alpha byte is nonzero. It returns
		// 0 if no drawn frame appears within two seconds.
		for (long end = System.currentTimeMillis() + 2000; colour >>> 24 == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (image.getDrawable() != null)
				colour = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
		}
		return colour;
	}

	@Test
	public void opensPlaysAndStopsCleanly() throws Exception {
		ActivityController<ShareActivity> controller = Launch.share(3);
		// The thread is taken before destroy so that it can still be joined afterwards.
		Thread player = ReflectionHelpers.getField(controller.get(), "mPlayingThread");
		Thread.sleep(300);
		assertTrue(Launch.greyIndex(GREYS, shown(controller.get())) >= 0);
		controller.pause().stop().destroy();
		player.join(2000);
		// The playing thread must end within two seconds of destroy.
		assertFalse(player.isAlive());
	}

	@Test
	public void effectTapChangesPlaybackAndIsKeptForTheNextOpen() throws Exception {
		ActivityController<ShareActivity> controller = Launch.share(3);
		tap(controller.get(), R.id.thumbScrollView, 3);
		Thread.sleep(250);
		// Item 3 is effect mode 3, which NativeEngineTest shows to be the colour inverse, so
		// flipping the shown colour's RGB bits must give back a grey.
		assertTrue(Launch.greyIndex(GREYS, 0xFF000000 | ~shown(controller.get())) >= 0);
		controller.pause().stop().destroy();
		// Built without the capture intent, the new screen must still play inverted greys and show
		// item 3 as selected.
		ShareActivity again = org.robolectric.Robolectric.buildActivity(ShareActivity.class).setup().get();
		Thread.sleep(250);
		assertTrue(Launch.greyIndex(GREYS, 0xFF000000 | ~shown(again)) >= 0);
		assertTrue(((ViewGroup) again.findViewById(R.id.thumbScrollView)).getChildAt(3).isSelected());
	}

	/** The order of the greys that playback shows over a second and a half. */
	private static List<Integer> order(ShareActivity activity) throws InterruptedException {
		List<Integer> seen = new ArrayList<Integer>();
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;) {
			int grey = Launch.greyIndex(GREYS, shown(activity));
			// Consecutive duplicates are collapsed; a colour that matches no grey is recorded as
			// -1.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != grey)
				seen.add(grey);
		}
		return seen;
	}

	@Test
	public void speedAndDirectionSetThePlayback() throws Exception {
		ShareActivity activity = Launch.share(3).get();
		((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(15);
		// Progress 15 must set 4 frames per second.
		assertEquals(4, (int) ReflectionHelpers.getField(activity, "mFPS"));
		List<Integer> seen = order(activity);
		// At 4 frames per second, a 1.5 second sample is expected to show at least four runs.
		assertTrue(seen.size() >= 4);
		for (int i = 1; i < seen.size(); i++)
			assertEquals((seen.get(i - 1) + 1) % 3, (int) seen.get(i));
		Launch.click(activity, R.id.directionInverse);
		assertTrue(activity.findViewById(R.id.directionInverse).isSelected());
		seen = order(activity);
		for (int i = 2; i < seen.size(); i++)
			assertEquals((seen.get(i - 1) + 2) % 3, (int) seen.get(i));
	}

	@Test
	public void textColourFontAndFrameThenReset() throws Exception {
		ActivityController<ShareActivity> controller = Launch.share(3);
		ShareActivity activity = controller.get();
		TouchTextView text = (TouchTextView) activity.findViewById(R.id.touchTextView);
		Launch.click(activity, R.id.tabText);
		// The text tab hides layout1.
		assertEquals(View.GONE, activity.findViewById(R.id.layout1).getVisibility());
		Launch.click(activity, R.id.edittext_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Hello");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handler update the text view.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hello", text.getText());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adLayout).getVisibility());
		Launch.click(activity, R.id.font_button);
		// Font item 1 is saved as DejaVuSerif, as checked at the end.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tap(activity, R.id.scrollColor, 3);

		Launch.click(activity, R.id.tabFrame);
		tap(activity, R.id.frameList, 2);
		ImageView frame = (ImageView) activity.findViewById(R.id.frameView);
		// Border item 2 shows the border3 drawable in frameView.
		assertEquals(R.drawable.border3, shadowOf(frame.getDrawable()).getCreatedFromResId());

		Launch.click(activity, R.id.tabReset);
		assertNull(((BitmapDrawable) frame.getDrawable()).getBitmap());
		// Reset clears both the border bitmap and the text.
		assertEquals("", text.getText());
		// The colour and font preferences are checked after pause, once the activity is expected
		// to have written them.
		controller.pause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(ShareActivity.COLOR[3], prefs.getInt("text_color", 0));
		assertEquals("fonts/DejaVuSerif.ttf", prefs.getString("font_name", ""));
	}
}
