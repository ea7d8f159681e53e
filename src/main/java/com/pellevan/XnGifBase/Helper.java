/*
 * Shows a message as a long Toast in the given context.
 */
package com.pellevan.XnGifBase;

import android.content.Context;
import android.widget.Toast;

public class Helper {
	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
