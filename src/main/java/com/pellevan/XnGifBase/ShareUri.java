/*
 * Fills the backShare container with one button per share entry, each labelled with its name, and
 * shows or hides that container. A tap reports the entry's name to the listener and then closes
 * the panel; closing always reports OnShareClosed, whether it follows a tap or a direct call to
 * close.
 */
package com.pellevan.XnGifBase;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The share panel, built inside the backShare container: save, send and, with apps, the named
 * apps. A tap hands the entry's name to OnShare and closes the panel.
 */
public class ShareUri {
	public interface OnShareListener {
		void OnShareClosed();

		void OnShare(String which);
	}

	private static final String[] ENTRIES = { "save", "send" };
	private static final String[] APPS = { "facebook", "flickr", "whatsapp", "instagram" };

	private final ViewGroup mPanel;
	private OnShareListener mListener;
	private String mSubject;
	private String mText;

	public ShareUri(Activity activity, boolean withApps) {
		mPanel = (ViewGroup) activity.findViewById(R.id.backShare);
		// Cleared first, so building another ShareUri on the same activity does not add a second
		// set of buttons.
		mPanel.removeAllViews();
		for (String entry : ENTRIES)
			addEntry(activity, entry);
		if (withApps)
			for (String entry : APPS)
				addEntry(activity, entry);
	}

	private void addEntry(Activity activity, final String name) {
		Button button = new Button(activity);
		button.setText(name);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap before any listener is set still closes the panel.
				if (mListener != null)
					mListener.OnShare(name);
				close();
			}
		});
		mPanel.addView(button);
	}

	public void setOnShareListener(OnShareListener listener) {
		mListener = listener;
	}

	public void setText(String subject, String text) {
		mSubject = subject;
		mText = text;
	}

	public void open() {
		mPanel.setVisibility(View.VISIBLE);
	}

	public void close() {
		mPanel.setVisibility(View.GONE);
		if (mListener != null)
			mListener.OnShareClosed();
	}
}
