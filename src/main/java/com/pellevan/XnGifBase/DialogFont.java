package com.pellevan.XnGifBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

/**
 * A list of the fonts in assets/fonts; the one picked is handed back as the asset path that
 * Typeface.createFromAsset takes.
 */
public class DialogFont {
	private static final String FOLDER = "fonts";

	public interface OnFontSelectedListener {
		void fontSelected(String font);
	}

	public static void open(Activity activity, final OnFontSelectedListener listener) {
		final String[] fonts;
		try {
			fonts = activity.getAssets().list(FOLDER);
		} catch (IOException e) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setItems(fonts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.fontSelected(FOLDER + "/" + fonts[which]);
					}
				})
				.show();
	}
}
