// Stand-in for Google Analytics (not served): only what the app calls. It sends nothing; events are logged.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	private static EasyTracker sInstance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	public void send(Map<String, String> params) {
		Log.d("EasyTracker", "event " + params);
	}
}
