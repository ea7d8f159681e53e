package com.pellevan.XnGifBase;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * Common base of the app's camera screen.
 */
public class BaseActivity extends Activity {
	/**
	 * Stores the settings screen's defaults for each setting not set yet, so that what
	 * SettingsHelper reads matches what the settings screen shows.
	 */
	protected void init() {
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
	}
}
