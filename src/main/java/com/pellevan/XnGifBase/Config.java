package com.pellevan.XnGifBase;

import android.content.Context;
import android.net.Uri;

/**
 * The purchase state. It is true only when the "inapp" preference, which records the purchase,
 * says so; ShareActivity reads that preference.
 */
public class Config {
	public static boolean isPro = false;

	/**
	 * The store page where the purchase is made.
	 */
	public static Uri marketLinkForPro(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
