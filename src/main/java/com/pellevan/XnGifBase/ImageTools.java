/*
 * Decodes images from a file path or a content Uri to fit given bounds, and crops a bitmap by a
 * relative rectangle. Both public loaders wrap their input in a Source so that the private loader
 * can open it twice. The first pass reads only the size; the second decodes with a power-of-two
 * sample size, and the result is then optionally scaled down to fit the bounds exactly.
 */
package com.pellevan.XnGifBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageTools {
	private interface Source {
		InputStream open() throws IOException;
	}

	/**
	 * Decodes an image file to fit within maxWidth x maxHeight; null when it can't be decoded.
	 */
	public static Bitmap loadBitmap(final String path, int maxWidth, int maxHeight) {
		return loadBitmap(new Source() {
			public InputStream open() throws IOException {
				return new java.io.FileInputStream(path);
			}
		}, maxWidth, maxHeight, true);
	}

	/**
	 * The same from a Uri; -1 means no bound. Without scale, only a power of two sub-sampling
	 * brings a large image near the bounds.
	 */
	public static Bitmap loadBitmap(final Context context, final Uri uri, int maxWidth, int maxHeight, boolean scale) {
		return loadBitmap(new Source() {
			public InputStream open() throws IOException {
				return context.getContentResolver().openInputStream(uri);
			}
		}, maxWidth, maxHeight, scale);
	}

	private static Bitmap loadBitmap(Source source, int maxWidth, int maxHeight, boolean scale) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(source, options);
			// A bounds-only decode returns no bitmap, so the size fields are the only check; a
			// zero or negative size means the input could not be read as an image.
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			if (maxWidth < 0)
				maxWidth = Integer.MAX_VALUE;
			if (maxHeight < 0)
				maxHeight = Integer.MAX_VALUE;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Doubles the sample size while the next halving would still reach a bound, so the
			// decoded image never drops below the bound on that side. Example: 4000x3000 with
			// bounds 1000x1000 gives 2, then 4 (4000/4 = 1000), and stops at 8 (500 and 375), so
			// the image decodes to about 1000x750.
			while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
					|| options.outHeight / (options.inSampleSize * 2) >= maxHeight)
				options.inSampleSize *= 2;
			Bitmap bitmap = decode(source, options);
			if (bitmap == null || !scale)
				return bitmap;
			// The ratio is capped at 1, so an image already within the bounds is returned without
			// being enlarged.
			float ratio = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
			if (ratio >= 1f)
				return bitmap;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
					Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
			// createScaledBitmap can return the same bitmap; the source is recycled only when a
			// new bitmap replaced it.
			if (scaled != bitmap)
				bitmap.recycle();
			return scaled;
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap decode(Source source, BitmapFactory.Options options) throws IOException {
		InputStream in = source.open();
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Cuts rect, given in 0..1 units of the bitmap's size, out of bitmap.
	 */
	public static Bitmap cropImage(Bitmap bitmap, RectF rect, boolean recycle) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Example: a 200x100 bitmap with rect 0.25, 0.1, 0.75, 0.9 gives left 50, top 10 and a
		// size of 100x80. Width and height are kept at least 1.
		int left = Math.round(rect.left * w);
		int top = Math.round(rect.top * h);
		Bitmap cropped = Bitmap.createBitmap(bitmap, left, top,
				Math.max(1, Math.round(rect.right * w) - left), Math.max(1, Math.round(rect.bottom * h) - top));
		if (recycle && cropped != bitmap)
			bitmap.recycle();
		return cropped;
	}
}
