package com.pellevan.XnGifBase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The frame counter shown over the camera preview.
 */
public class MyTextView extends TextView {
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
