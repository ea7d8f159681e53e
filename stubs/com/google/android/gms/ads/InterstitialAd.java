// Stand-in for Google Mobile Ads (not served): a load never fills; the listener hears
// onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, as a real load answers later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private String mAdUnitId;
	private AdListener mListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null)
					mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void show() {
	}
}
