/*
 * Lays out every adapter item side by side in one row, each measured at the full height. The row
 * scrolls by shifting the children's positions rather than through the View scroll offset.
 * mScrollX holds the current offset; onLayout applies it when placing items, and scrollTo applies
 * changes to it by moving existing children. startTouch records each touch. A move past the touch
 * slop becomes a drag that takes the gesture from the children and scrolls the row, while a
 * release without a drag is handled as a tap on the item under the finger. Adapter changes reach
 * the row through a DataSetObserver that requests a new layout.
 */
package com.pellevan.XnGifBase;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A horizontal, scrolling list over a ListAdapter. A drag scrolls it; a tap on an item calls the
 * OnItemClickListener and selects the item, and a selection, by a tap or setSelection, calls the
 * OnItemSelectedListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Index of the selected child: INVALID_POSITION until a tap or a setSelection call.
	 */
	private int mSelected = INVALID_POSITION;
	private int mScrollX = 0;
	private float mDownX;
	private int mDownScrollX;
	private boolean mDragging;
	private final int mTouchSlop;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts scrolled to the beginning and with no old views, so none are passed
		// to it for reuse.
		mScrollX = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return mSelected == INVALID_POSITION ? null : getChildAt(mSelected);
	}

	@Override
	public void setSelection(int position) {
		mSelected = position;
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null)
			listener.onItemSelected(this, getChildAt(position), position, mAdapter.getItemId(position));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;
		int count = mAdapter.getCount();
		int height = bottom - top;
		// Every item is laid out; the lists are short. Views are handed back to the adapter for
		// reuse.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++)
			old[i] = getChildAt(i);
		removeAllViewsInLayout();
		int x = 0;
		for (int i = 0; i < count; i++) {
			// Old views are reused by index, so item i gets back the view that last showed item i.
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null)
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			addViewInLayout(child, -1, params, true);
			// An item with a fixed width is measured at that width; otherwise it chooses its own
			// width. Its height always fills the list.
			child.measure(params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Items are placed already shifted left by the current scroll offset.
			child.layout(x - mScrollX, 0, x - mScrollX + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		// Clamps the offset again, because the total width can shrink after a data change.
		scrollTo(mScrollX);
	}

	private void scrollTo(int scrollX) {
		// Adding mScrollX back to the last child's right edge gives the unscrolled content width.
		// Example: content 500 wide and view 300 wide give a maximum of 200, so a request of 250
		// becomes 200 and a negative request becomes 0.
		int total = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + mScrollX;
		int max = Math.max(0, total - getWidth());
		scrollX = Math.max(0, Math.min(scrollX, max));
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).offsetLeftAndRight(mScrollX - scrollX);
		mScrollX = scrollX;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			startTouch(ev);
		// Only a horizontal move past the slop takes the gesture from a child. The down is
		// recorded here because a child may consume it before onTouchEvent sees it.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging)
				scrollTo(mDownScrollX + (int) (mDownX - ev.getX()));
			return true;
		case MotionEvent.ACTION_UP:
			// A release counts as a tap only when no drag happened since the down.
			if (!mDragging)
				tap((int) ev.getX(), (int) ev.getY());
			return true;
		default:
			return true;
		}
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownScrollX = mScrollX;
		mDragging = false;
	}

	private void tap(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				// The click is reported first, then the selection, so OnItemClickListener runs
				// before OnItemSelectedListener.
				performItemClick(child, i, mAdapter.getItemId(i));
				setSelection(i);
				return;
			}
		}
	}
}
