package com.pellevan.XnGifBase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the text over the picture in its colour and typeface; a drag moves it. The text's place
 * is kept relative to the view (0..1), and its height is a fixed share of the view's width.
 */
public class TouchTextView extends View {
	/** The text size as a share of the view's width. */
	private static final float TEXT_SIZE = 0.1f;
	/** The text size that ShareActivity.applyEffect draws with before the text matrix. */
	private static final float EXPORT_TEXT_SIZE = 54f;

	private String mText = "";
	private float mX = 0.5f;
	private float mY = 0.5f;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mBounds = new Rect();

	public TouchTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFFFFFFFF);
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setTypeface(Typeface typeface) {
		mPaint.setTypeface(typeface);
		invalidate();
	}

	/**
	 * Maps the text, drawn at size 54 around the origin as applyEffect draws it, to its place
	 * and size in 0..1 units of the view; scaled by a bitmap's width and height it fits that bitmap.
	 */
	public Matrix getTextMatrix() {
		float scale = TEXT_SIZE / EXPORT_TEXT_SIZE;
		float aspect = getWidth() > 0 && getHeight() > 0 ? (float) getWidth() / getHeight() : 1f;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale * aspect);
		matrix.postTranslate(mX, mY);
		return matrix;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mText == null || mText.length() == 0)
			return;
		mPaint.setTextSize(TEXT_SIZE * getWidth());
		mPaint.getTextBounds(mText, 0, mText.length(), mBounds);
		canvas.drawText(mText, mX * getWidth() - mBounds.width() / 2, mY * getHeight() - mBounds.height() / 2, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getWidth() == 0 || getHeight() == 0)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mX = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
			mY = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
			invalidate();
			return true;
		default:
			return true;
		}
	}
}
