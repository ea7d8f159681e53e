package com.pellevan.XnGifBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Reads the values of the settings screen (res/xml/settings.xml) from the default preferences.
 */
public class SettingsHelper {
	private static final int DEFAULT_MAX_FRAMES = 12;

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isFullscreen(Context context) {
		return prefs(context).getBoolean("fullscreen", false);
	}

	public static boolean useFocus(Context context) {
		return prefs(context).getBoolean("focus", true);
	}

	public static boolean getSilentMode(Context context) {
		return prefs(context).getBoolean("silent_mode", false);
	}

	public static int maxFrames(Context context) {
		try {
			return Integer.parseInt(prefs(context).getString("max_frames", "" + DEFAULT_MAX_FRAMES));
		} catch (NumberFormatException e) {
			return DEFAULT_MAX_FRAMES;
		}
	}

	public static boolean useWatermark(Context context) {
		return prefs(context).getBoolean("watermark", true);
	}

	public static boolean useHighResolution(Context context) {
		return prefs(context).getBoolean("high_resolution", false);
	}

	public static boolean exportAsMovie(Context context) {
		return prefs(context).getBoolean("export_movie", false);
	}

	/**
	 * The folder of captures and exports inside the public pictures folder, created when missing.
	 * Callers append file names directly, so it ends with a path separator.
	 */
	public static String getOutputFolder(Context context) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GifCamera");
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}
}
