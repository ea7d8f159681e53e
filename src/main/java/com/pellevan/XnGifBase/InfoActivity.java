package com.pellevan.XnGifBase;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; SettingsHelper reads what it writes.
 */
public class InfoActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
