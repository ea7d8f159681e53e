package com.pellevan.XnGifBase;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class Util {
	/**
	 * Writes the EXIF orientation tag (an ExifInterface.ORIENTATION_* value) into a JPEG file.
	 */
	public static void applyExifOrientation(String filename, int orientation) {
		try {
			ExifInterface exif = new ExifInterface(filename);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		} catch (IOException e) {
			Log.d("Util", "Cannot write EXIF of " + filename + ": " + e.getMessage());
		}
	}
}
