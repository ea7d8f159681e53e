// Stand-in for the Batch ad SDK (not served): only what the app calls. It shows no ad.
package com.batch.android;

import android.app.Activity;

public class Batch {
	public static class Ads {
		/** Answers false: no ad was shown. */
		public static boolean display(Activity activity, AdMoment moment) {
			return false;
		}
	}
}
