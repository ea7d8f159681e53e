/*
 * Shows a dialog holding an EditText filled with the given text; OK passes the edited string to
 * the listener, and Cancel closes it without a call.
 */
package com.pellevan.XnGifBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * A dialog to edit the text drawn over the picture.
 */
public class DialogEditText {
	public interface OnTextEditedListener {
		void textEdited(String text);
	}

	/**
	 * listener must be non-null, because OK calls it without a check.
	 */
	public static void open(Activity activity, String text, final OnTextEditedListener listener) {
		final EditText edit = new EditText(activity);
		edit.setText(text);
		new AlertDialog.Builder(activity)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.textEdited(edit.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
