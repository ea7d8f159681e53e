/*
 * Lists the names in R.array.effects as thumbnails, rendering each thumbnail the first time it is
 * shown and keeping it by position. setCurrentIndex marks one item as selected and redraws the
 * list.
 */
package com.pellevan.XnGifBase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One item a named effect of the native engine (R.array.effects, in mode order), each shown as
 * the first frame drawn with that effect. The current effect's item is selected.
 */
public class EffectThumbnailAdapter extends BaseAdapter {
	private static final int THUMB_SIZE = 96;

	private final Activity mActivity;
	private final String[] mNames;
	private final Bitmap[] mThumbs;
	private int mCurrentIndex = 0;

	public EffectThumbnailAdapter(Activity activity) {
		mActivity = activity;
		mNames = activity.getResources().getStringArray(R.array.effects);
		mThumbs = new Bitmap[mNames.length];
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mNames.length;
	}

	public Object getItem(int position) {
		return mNames[position];
	}

	public long getItemId(int position) {
		return position;
	}

	private Bitmap getThumbnail(int position) {
		if (mThumbs[position] == null) {
			// Both sizes are clamped to at least 1, so the height calculation below never divides
			// by zero before a frame exists.
			int w = Math.max(1, CameraActivity.invokeGetFrameWidth());
			int h = Math.max(1, CameraActivity.invokeGetFrameHeight());
			// The thumbnail is 96 pixels wide with the frame's aspect ratio; for a 640x480 frame
			// the height is 96*480/640 = 72.
			Bitmap bitmap = Bitmap.createBitmap(THUMB_SIZE, Math.max(1, THUMB_SIZE * h / w), Bitmap.Config.ARGB_8888);
			// Frame 0 is drawn into the bitmap using the position as the effect. Once stored, a
			// thumbnail is never drawn again, even if the frames change.
			CameraActivity.invokeGetFrame(0, bitmap, position);
			mThumbs[position] = bitmap;
		}
		return mThumbs[position];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: mActivity.getLayoutInflater().inflate(R.layout.thumbnail_item, parent, false);
		ImageView thumb = (ImageView) v.findViewById(R.id.thumb);
		thumb.setImageBitmap(getThumbnail(position));
		thumb.setContentDescription(mNames[position]);
		// Selection is set on every bind because a reused view still carries its old state.
		v.setSelected(position == mCurrentIndex);
		return v;
	}
}
