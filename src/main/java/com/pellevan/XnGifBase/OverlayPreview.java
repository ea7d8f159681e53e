/*
 * Paints a translucent layer over the preview. With square set, four rectangles dim the bands
 * around the centred square; with the grid on, two vertical and two horizontal lines divide either
 * that square or the whole view into thirds. Each setter triggers a redraw.
 */
package com.pellevan.XnGifBase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: dims what lies outside the centred square when square is set,
 * and draws a rule-of-thirds grid when asked to.
 */
public class OverlayPreview extends View {
	private boolean mSquare = false;
	private boolean mUseGrid = false;
	private final Paint mDimPaint = new Paint();
	private final Paint mGridPaint = new Paint();

	public OverlayPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDimPaint.setColor(0xA0000000);
		mGridPaint.setColor(0x80FFFFFF);
	}

	public void setSquare(boolean square) {
		mSquare = square;
		invalidate();
	}

	public void setUseGrid(boolean useGrid) {
		mUseGrid = useGrid;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int size = Math.min(w, h);
		int left = (w - size) / 2;
		int top = (h - size) / 2;
		if (mSquare) {
			canvas.drawRect(0, 0, w, top, mDimPaint);
			canvas.drawRect(0, top + size, w, h, mDimPaint);
			canvas.drawRect(0, top, left, top + size, mDimPaint);
			canvas.drawRect(left + size, top, w, top + size, mDimPaint);
		} else {
			// Without the square, the grid spans the whole view, starting at the origin.
			left = top = 0;
		}
		if (mUseGrid) {
			int gw = mSquare ? size : w;
			int gh = mSquare ? size : h;
			for (int i = 1; i < 3; i++) {
				// On a square 300 wide, the lines fall at 100 and 200 from its left and top edges.
				canvas.drawLine(left + gw * i / 3, top, left + gw * i / 3, top + gh, mGridPaint);
				canvas.drawLine(left, top + gh * i / 3, left + gw, top + gh * i / 3, mGridPaint);
			}
		}
	}
}
