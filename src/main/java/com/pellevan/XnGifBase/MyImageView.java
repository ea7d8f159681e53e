/*
 * Measures the view to the largest size with the setSize aspect ratio that fits the width and
 * height it is offered. Until both sizes are positive, it measures as a plain ImageView.
 */
package com.pellevan.XnGifBase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that takes the aspect ratio given by setSize, as large as its space allows.
 */
public class MyImageView extends ImageView {
	private int mWidth;
	private int mHeight;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mWidth > 0 && mHeight > 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			// The products are taken as long to avoid overflow. Example: 1000x600 of space and a
			// 4:3 size give 3000 > 2400, so the width becomes 600*4/3 = 800.
			if ((long) w * mHeight > (long) h * mWidth)
				w = h * mWidth / mHeight;
			else
				h = w * mHeight / mWidth;
			setMeasuredDimension(w, h);
		}
	}
}
