// Stand-in for Google Mobile Ads (not served): an empty banner view; a load shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String mAdUnitId;
	private AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void loadAd(AdRequest request) {
	}
}
