/*
 * Shows a looping preview of captured frames and lets the user set effect, speed, play direction,
 * overlay text, font, text colour and frame, then exports and shares the result. A background
 * GifPlayRunnable draws frames from CameraActivity's native frame store and posts them to the UI
 * through mHandler. ExportTask either drives the native GIF routines or encodes H.264 into an MP4
 * with jcodec, using applyEffect to burn in text, frame and watermark. The settings fields are
 * shared by the UI, the playback thread and the export thread, and every setting change clears
 * mCurrentUri so the next share exports again. onCreate must call invokeGetFramePrepare before the
 * playback thread starts, and playback is paused while an export runs.
 */
package com.pellevan.XnGifBase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.batch.android.AdMoment;
import com.batch.android.Batch;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.RgbToYuv420;

/**
 * Implements ShareUri.OnShareListener so the share sheet opened by openShare reports the chosen
 * service back through OnShare.
 */
public class ShareActivity extends Activity implements ShareUri.OnShareListener {
    private final static String LOG_TAG = CameraActivity.class.getSimpleName();

    private final static int INFO_ACTIVITY_REQUEST_CODE = 1;
    private Uri mCurrentUri;
	private String mCurrentUriType;
	private AdView mAdView;
	private InterstitialAd mInterstitial;
	
	/**
	 * Static monitor that ExportTask.doInBackground holds for a whole export, so exports from any
	 * instance of this activity run one at a time.
	 */
	public static ExportLock lockObject = new ExportLock();
	
    private ShareUri mShare;
	
	/**
	 * Text colour palette, in ARGB. ColorAdapter shows one swatch per entry, and a tap in the
	 * colour list stores COLOR[position] in mTextColor.
	 */
	public static final int[] COLOR = {
		0xFFFFFFFF,
		0xFFFAEA3C,
		0xFFFFB13F,
		0xFFF8565A,
		0xFFED4E00,
		0xFF903C2B,
		0xFFFF3D98,
		0xFFEA66FF,
		0xFF8823E0,
		0xFF4C3CB2,
		0xFF2D59B3,
		0xFF3D7EFF,
		0xFF16A1DE,
		0xFF11AD9E,
		0xFF5CE68A,
		0xFF00A645,
		0xFFA2D738,
		0xFFCCCCCC,
		0xFFA69E9E,
		0xFF737373,
		0xFF222222,
	};
	/**
	 * Full-size frame overlays, indexed by mFrame. Entry 0 is never decoded: the frame-list click
	 * clears the overlay for position 0 and applyEffect skips mFrame == 0.
	 */
	static final int[] FRAME = new int[]{
		0xFFFFFFFF,
		R.drawable.border1,
		R.drawable.border3,
		R.drawable.frame1,
		R.drawable.frame2,
		R.drawable.frame3,
		R.drawable.frame5,
		R.drawable.black2,
		R.drawable.border4,
		R.drawable.bulge1,
		R.drawable.bulge2,
		R.drawable.postage,
		R.drawable.halftone2,
		R.drawable.mask1,
		R.drawable.mask2,
		R.drawable.mask3,
		R.drawable.mask4,
		R.drawable.mask5,
		R.drawable.mask6,
		R.drawable.mask7,
		R.drawable.mask8,
		R.drawable.mask9,
	};
	/**
	 * Thumbnails for the frame list. The list position indexes both this array and FRAME, so the
	 * two must keep the same length and order (22 entries each).
	 */
	static final int[] THUMB_FRAME = new int[]{
		R.drawable.thumb,
		R.drawable.th_border1,
		R.drawable.th_border3,
		R.drawable.th_frame1,
		R.drawable.th_frame2,
		R.drawable.th_frame3,
		R.drawable.th_frame5,
		R.drawable.th_black2,
		R.drawable.th_border4,
		R.drawable.th_bulge1,
		R.drawable.th_bulge2,
		R.drawable.th_postage,
		R.drawable.th_halftone2,
		R.drawable.th_mask1,
		R.drawable.th_mask2,
		R.drawable.th_mask3,
		R.drawable.th_mask4,
		R.drawable.th_mask5,
		R.drawable.th_mask6,
		R.drawable.th_mask7,
		R.drawable.th_mask8,
		R.drawable.th_mask9,
	};
	private EffectThumbnailAdapter mAdapter;

	/**
	 * Most recent preview frame. The playback thread replaces it on every frame and mUpdateResults
	 * reads it on the UI thread, so the UI shows whichever bitmap is current when the post runs.
	 */
	private Bitmap mTmpBitmap;
	/**
	 * Keeps the playback loop alive. It is set before the thread starts and cleared in onDestroy
	 * to end both of the thread's loops.
	 */
	private boolean mIsPlayingGif = false;
	
	private int mEffect = 0;
	/**
	 * Frames per second, at least 1 when set from the seek bar. Playback sleeps 1000 / mFPS ms per
	 * frame, and export derives the GIF delay and MP4 rate from it.
	 */
	private int mFPS = 4;
	/**
	 * 0 plays frames first to last. Any other value plays them in reverse, as index n - i - 1.
	 */
	private int mDirection = 0;
	private int mFrame = 0;
	private Thread mPlayingThread;
	private String mText = new String();
	private int mTextColor = 0xFFFFFFFF;
	private String mFontName = "";
	/**
	 * The export in flight, kept so stopExportTask can cancel it when the activity is destroyed.
	 */
	private AsyncTask<?, ?, ?> mExportTask;
	/**
	 * Native frame size, read in onCreate and given to the frame overlay view so it can size
	 * itself to the frames.
	 */
	private int mOrgBitmapWidth;
	private int mOrgBitmapHeight;
	private GifPlayRunnable mPlayingRunnable;
	
	/**
	 * Loops over the native frames at mFPS until mIsPlayingGif is cleared. It pauses on mPauseLock
	 * between passes, not between frames.
	 */
	class GifPlayRunnable implements Runnable {
		private Object mPauseLock = new Object();
		private boolean mPaused = false;

		public void run() {
			// Frame count and size are read once, so the thread keeps these values for its whole
			// life.
			int n = CameraActivity.invokeGetNumberOfFrames();
			int width = CameraActivity.invokeGetFrameWidth();
			int height = CameraActivity.invokeGetFrameHeight();
			do {
				// The pause check runs only at the start of each pass. After onPause the current
				// pass finishes before the thread blocks here.
				synchronized (mPauseLock) {
					while (mPaused) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}

				// Also checks mIsPlayingGif each frame, so onDestroy ends the pass early instead
				// of waiting for the last frame.
				for(int i = 0; i < n && mIsPlayingGif; i++) {
					try {
						// A fresh bitmap for each frame lets the UI keep showing the previous one
						// while this one is filled.
						mTmpBitmap = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);

						// Worked example with n = 10 in reverse: i = 0 fetches frame 9, and i = 9
						// fetches frame 0.
						int ret = CameraActivity.invokeGetFrame(mDirection == 0 ? i : n - i
								- 1, mTmpBitmap, mEffect);
						// The view is updated only when the native call returns 0, so a failed
						// fetch leaves the previous frame on screen.
						if (ret == 0)
							mHandler.post(mUpdateResults);
						try {
							// Example: mFPS = 4 gives a 250 ms wait, and mFPS = 10 gives 100 ms.
							Thread.sleep(1000 / mFPS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
					}
				}
			} while (mIsPlayingGif);
		}

		/**
		 * Call this on pause.
		 */
		public void onPause() {
			synchronized (mPauseLock) {
				// Setting the flag under mPauseLock pairs with the wait loop in run, so the flag
				// cannot change between the thread's check and its wait.
				mPaused = true;
			}
		}

		/**
		 * Call this on resume.
		 */
		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				// Wakes a thread blocked in mPauseLock.wait, which then sees mPaused is false and
				// starts the next pass.
				mPauseLock.notifyAll();
			}
		}
	}
	
	final Handler mHandler = new Handler();
	/**
	 * Runs on the UI thread through mHandler and skips a recycled bitmap, because setting one on
	 * the ImageView would fail when drawn.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (mTmpBitmap != null && !mTmpBitmap.isRecycled()) {
				ImageView iv = (ImageView) findViewById(R.id.imageView);
				iv.setImageBitmap(mTmpBitmap);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Loads the AsyncTask class here so its static setup runs on the UI thread before any
	    // background thread can touch it first.
	    try { Class.forName("android.os.AsyncTask"); } catch(Throwable ignore) {}

	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(SettingsHelper.isFullscreen(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.share);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Settings must be read before initUI, which uses them to set the effect selection, seek
		// bar position, text colour and typeface.
		mEffect = settings.getInt("effect", 0);
		mFPS = settings.getInt("fps", 10);
		mTextColor = settings.getInt("text_color", 0xFFFFFFFF);
		mFontName = settings.getString("font_name", "");
		// Stored for the frame-list click, which sizes the overlay view to the native frame size.
		mOrgBitmapWidth = CameraActivity.invokeGetFrameWidth();
		mOrgBitmapHeight = CameraActivity.invokeGetFrameHeight();
		
		Intent intent = getIntent();
		
		intent.getStringArrayListExtra("listUri");
		
		initUI();
		
		// Prepares the native side for frame reads and must come before the playback thread starts
		// calling invokeGetFrame.
		CameraActivity.invokeGetFramePrepare();
		
		mIsPlayingGif = true;
		mPlayingRunnable = new GifPlayRunnable();
		mPlayingThread = new Thread(mPlayingRunnable);
		mPlayingThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unpauses before clearing the run flag, so a thread blocked in wait wakes, sees
		// mIsPlayingGif false and exits. Without this, join would block forever.
		mPlayingRunnable.onResume();
		mIsPlayingGif = false;
        try {
        	mPlayingThread.join();
        } catch (Exception ignore) {}
    	mPlayingThread = null;
		
		// Cancels an unfinished export so it does not go on after the activity is gone.
		stopExportTask();
	}
	
	public void onResume() {
		super.onResume();
		
		// Lets the playback thread continue after a pause from onPause or from an export's
		// onPreExecute.
		mPlayingRunnable.onResume();
	}
	
	public void onPause() {
		super.onPause();
		
		// Stops playback at the end of the current pass while the activity is in the background.
		mPlayingRunnable.onPause();
		
		// Saves the same four keys that onCreate reads, so the choices survive the next launch.
		// commit writes them synchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("effect", mEffect);
		editor.putInt("fps", mFPS);
		editor.putInt("text_color", mTextColor);
		editor.putString("font_name", mFontName);
		editor.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INFO_ACTIVITY_REQUEST_CODE:
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Re-reads the purchase flag after the info screen returns. If the user is now pro,
			// the banner is removed, the interstitial reference is dropped and the purchase button
			// is hidden.
			Config.isPro = settings.getBoolean("inapp", false);
			if(Config.isPro && mAdView!=null) {
				LinearLayout ll = (LinearLayout)findViewById(R.id.adLayout);
				ll.removeView(mAdView);
				mAdView = null;
				mInterstitial = null;
				if(findViewById(R.id.purchase_button)!=null)
					findViewById(R.id.purchase_button).setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

    @Override
    public void onBackPressed() {
        // While the share sheet's back area is visible, Back closes the sheet instead of leaving
        // the activity.
        if (mShare != null && findViewById(R.id.backShare).getVisibility() == View.VISIBLE) {
            mShare.close();
        } else
            super.onBackPressed();
    }
    
	private void initUI() {
		HorizontalListView hlv = (HorizontalListView) findViewById(R.id.thumbScrollView);
		// The adapter is kept in mAdapter so the listeners can move its highlight.
		hlv.setAdapter(mAdapter = new EffectThumbnailAdapter(this));
		hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				mAdapter.setCurrentIndex(position);
			}
		});
		hlv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only selection changes the effect and clears the cached export. A click only
				// moves the highlight.
				mAdapter.setCurrentIndex(position);
				mEffect = position;
				mCurrentUri = null;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Restores the saved effect. setProgress below maps mFPS onto the seek bar as (mFPS - 1) *
		// 5, so fps 5 sits at progress 20.
		hlv.setSelection(mEffect);
		
		((SeekBar)findViewById(R.id.seekBar)).setProgress((mFPS-1)*5);
		((SeekBar)findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Inverse of the mapping used in setProgress above. Example: progress 23 gives 23
				// / 5 + 1 = 5 fps, and progress 0 gives 1 fps, so mFPS is never 0 here.
				mFPS = progress / 5 + 1;
				mCurrentUri = null;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		// The two direction buttons act as a pair: each click selects one, deselects the other,
		// sets mDirection and clears the cached export.
		findViewById(R.id.directionNormal).setSelected(true);
		findViewById(R.id.directionInverse).setSelected(false);
		findViewById(R.id.directionNormal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDirection = 0;
				findViewById(R.id.directionNormal).setSelected(true);
				findViewById(R.id.directionInverse).setSelected(false);
				mCurrentUri = null;
			}
		});
		findViewById(R.id.directionInverse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDirection = 1;
				findViewById(R.id.directionNormal).setSelected(false);
				findViewById(R.id.directionInverse).setSelected(true);
				mCurrentUri = null;
			}
		});
		
		// Share opens the ShareUri sheet. The chosen service then comes back through OnShare into
		// shareOn.
		findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openShare();
			}
		});
		
		initTab();
		initAds();
	}
	
	private void initTab() {
		// Each tab opens its panel over layout1. Every panel must contain a thumb_back view, which
		// initPanel wires to close it again.
		initPanel(R.id.tabSpeed, R.id.speed_panel);
		initPanel(R.id.tabText, R.id.text_panel);
		initPanel(R.id.tabFrame, R.id.frame_panel);
		findViewById(R.id.tabReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the text, frame and effect fields and the on-screen text and frame
				// overlay, and moves the effect list back to position 0.
				mText = "";
				mFrame = 0;
				mEffect = 0;
				((ImageView) findViewById(R.id.frameView)).setImageBitmap(null);
				((TouchTextView) findViewById(R.id.touchTextView)).setText("");
				HorizontalListView hlv = (HorizontalListView) findViewById(R.id.thumbScrollView);
				hlv.setSelection(0);
			}
		});
	}
	
	/**
	 * The first two listeners are specific to this panel. Everything after them runs again on each
	 * of the three calls from initTab, re-applying the same text, colour, frame and button setup.
	 */
	private void initPanel(int handler, final int panel) {
		findViewById(handler).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openPanel(panel);
			}
		});
		findViewById(panel).findViewById(R.id.thumb_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closePanel(panel);
			}
		});
		
		((TouchTextView) findViewById(R.id.touchTextView)).setColor(mTextColor);
		// An empty or null font name keeps the view's default typeface. A font asset that cannot
		// be loaded is ignored the same way.
		if(mFontName!=null && !mFontName.equalsIgnoreCase("")) {
			try {
				Typeface tf = Typeface.createFromAsset(getAssets(), mFontName);
				((TouchTextView) findViewById(R.id.touchTextView)).setTypeface(tf);
			} catch (Exception e) {
			}
		}
		
		HorizontalListView hlv = (HorizontalListView) findViewById(R.id.scrollColor);
		hlv.setAdapter(new ColorAdapter(this));
		// Updates the live text view and mTextColor together, so the preview and the export use
		// the same colour.
		hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				((TouchTextView) findViewById(R.id.touchTextView)).setColor(COLOR[position]);
				mTextColor = COLOR[position];
				mCurrentUri = null;
			}
		});
		
		hlv = (HorizontalListView) findViewById(R.id.frameList);
		hlv.setAdapter(new FrameAdapter(this));
		hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Position 0 means no frame and clears the overlay. Any other position shows
				// FRAME[position] and records it in mFrame for export.
				if(position==0)
					((ImageView) findViewById(R.id.frameView)).setImageBitmap(null);
				else
					((ImageView) findViewById(R.id.frameView)).setImageResource(FRAME[position]);
				((MyImageView) findViewById(R.id.frameView)).setSize(
						mOrgBitmapWidth, mOrgBitmapHeight);
				mFrame = position;
				mCurrentUri = null;
			}
		});	
		
		findViewById(R.id.edittext_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.adLayout).setVisibility(View.GONE);
				// The ad banner is hidden while the text dialog is open and shown again only when
				// the dialog reports an edit.
				DialogEditText.open(ShareActivity.this,
						((TouchTextView) findViewById(R.id.touchTextView)).getText(),
						new DialogEditText.OnTextEditedListener() {
					@Override
					public void textEdited(String text) {
						((TouchTextView) findViewById(R.id.touchTextView)).setText(text);
						mText = text;
						mCurrentUri = null;
						findViewById(R.id.adLayout).setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		findViewById(R.id.font_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mFontName and the cache are updated only after the typeface loads, so a bad
				// asset leaves the previous font in effect.
				DialogFont.open(ShareActivity.this, new DialogFont.OnFontSelectedListener() {
					@Override
					public void fontSelected(String font) {
						try {
							Typeface tf = Typeface.createFromAsset(getAssets(), font);
							((TouchTextView) findViewById(R.id.touchTextView)).setTypeface(tf);
							mFontName = font;
							mCurrentUri = null;
						} catch (Exception e) {
						}
					}
				});
			}
		});
	}
	
	private void openPanel(int panel ) {
		findViewById(R.id.layout1).setVisibility(View.GONE);
		findViewById(panel).setVisibility(View.VISIBLE);
	}
	
	private void closePanel(int panel ) {
		findViewById(R.id.layout1).setVisibility(View.VISIBLE);
		findViewById(panel).setVisibility(View.GONE);
	}
	
    private void openShare() {
        // The ShareUri sheet is created once and reused on later taps.
        if (mShare == null) {
            mShare = new ShareUri(this, true);
            mShare.setOnShareListener(this);
            mShare.setText("GifMe", "#GifMe");
        }
        mShare.open();
    }

    @Override
    public void OnShareClosed() {
    }

    @Override
    public void OnShare(String which) {
        // Forwards the service name chosen in the share sheet to shareOn.
        shareOn(which);
    }

	private void initAds() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean is_pro = settings.getBoolean("inapp", false);
		// Only upgrades Config.isPro from the stored flag. It never resets a true value to false.
		if(!Config.isPro) Config.isPro = is_pro;
		if(!Config.isPro) {
			if(findViewById(R.id.purchase_button)!=null) {
				findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
				    	Intent intent = new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(ShareActivity.this));
						startActivity(intent);
					}
				});
			}
			
			// Ads load only above FROYO and only when Google Play services reports SUCCESS.
			// Otherwise no banner is added and mAdView stays null.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS) {
		        AdView adView = new AdView(this);
		        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		        adView.setAdSize(AdSize.BANNER);
		        LinearLayout ll = (LinearLayout)findViewById(R.id.adLayout);
		        ll.addView(adView);
		        AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				mAdView = adView;
				// Counts the visits that reach this point. Example: the sixth and twelfth visits
				// give ad_count % 6 == 0 and try a full-screen ad.
				int ad_count = settings.getInt("inter_ad", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("inter_ad", ++ad_count);
				editor.commit();
				if((ad_count%6)==0) {
					// If display returns false, an interstitial is requested and shown as soon as
					// it loads.
					boolean ads = Batch.Ads.display(this, AdMoment.DEFAULT);
					if (!ads) {          
						// If there are no ads, watch one of ours !      
						Log.d("", "No Ads"); 
						mInterstitial = new InterstitialAd(this);
						mInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
						AdRequest adRequest2 = new AdRequest.Builder().build();
						mInterstitial.loadAd(adRequest2);
						// The listener shows the interstitial once it has loaded. A failure is
						// only logged, with getErrorReason turning the code into text.
						mInterstitial.setAdListener(new AdListener() {
				            @Override
				            public void onAdLoaded() {
				                mInterstitial.show();
				            }
				            @Override
				            public void onAdFailedToLoad(int errorCode) {
				                String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
				                Log.d(LOG_TAG, message);
				            }
						});
				    }
				}
		    }
		} else { // Pro
			if(findViewById(R.id.purchase_button)!=null) {
				findViewById(R.id.purchase_button).setVisibility(View.GONE);
			}
		}
	}

    private void shareFile(String which, Uri uri, String type) {
        // A null URI does nothing, so no events are sent and no screen opens. Otherwise the
        // effect, font, frame and service are each reported as analytics events before the share
        // is carried out.
        if (uri == null)
            return;
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("UX",
                "effect_" + mEffect,
                null,
                1L).build());
		if(mFontName!=null)
			easyTracker.send(MapBuilder.createEvent("UX",
                	"font_" + mFontName,
                	null,
                	1L).build());
		easyTracker.send(MapBuilder.createEvent("UX",
        	"frame_" + mFrame,
        	null,
        	1L).build());
		easyTracker.send(MapBuilder.createEvent("UX",
        	which,
            null,
            1L).build());
        // "save" only confirms the path, because the file is already written, and "send" opens the
        // system chooser for any matching app.
        if (which.equals("save")) {
        	Toast toast = Toast.makeText(this, uri.getPath() + " saved", Toast.LENGTH_SHORT);
        	toast.show();
        } else if (which.equals("send")) {
        	Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by GifMe!");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share via"));
        } else {
        	// Any other service name filters the apps that accept ACTION_SEND of this type down to
        	// those whose package name, or lowercased activity class name, contains the name.
        	List<Intent> targetedShareIntents = new ArrayList<Intent>();
        	Intent share = new Intent(Intent.ACTION_SEND);
        	share.setType(type);
        	List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        	if (!resInfo.isEmpty()){
        		for (ResolveInfo info : resInfo) {
        			Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND); 
        			targetedShare.setType(type);
        			// The package name is compared as it is, while the activity class name is
        			// lowercased first, so the service name must be lowercase to match either one.
        			if (info.activityInfo.packageName.contains(which) ||
        			    info.activityInfo.name.toLowerCase().contains(which)) {
        			    targetedShare.putExtra(Intent.EXTRA_TEXT, "#GifMe #pellevan");
        			    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Edited with GifMe");
        			    targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
        			    targetedShare.setPackage(info.activityInfo.packageName);
        			    targetedShareIntents.add(targetedShare);
        			}
        		}
        		// The first match becomes the chooser's main intent and the rest are offered as
        		// extra choices. If nothing matched, no screen is shown.
        		if(targetedShareIntents.size()!=0) {
        			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
        			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        			startActivity(chooserIntent);
        		}
        	}
        }
    }

	private void shareOn(String service) {
		boolean use_gif = true;
		
		// check correct gif/video format
		if(mCurrentUriType!=null) {
			// Services named face, flickr, whatsapp or instagram get a video, and all others get a
			// GIF.
			if(service.startsWith("face") || service.startsWith("flickr") ||
				service.startsWith("whatsapp") || service.startsWith("instagram")) {
				use_gif = false;
			}
			// The cached export is kept only if its type fits the chosen format. Example: a cached
			// image/gif shared to "instagram" is dropped and exported again as MP4.
			if(use_gif && !mCurrentUriType.startsWith("image/gif")) {
				mCurrentUri = null;
			} else if(!use_gif && mCurrentUriType.startsWith("image/gif")) {
				mCurrentUri = null;
			}
		}

		// Reuses the last export when no setting has changed since it was made.
		if (mCurrentUri!=null) {
			shareFile( service, mCurrentUri, mCurrentUriType );
			return;
		}

		// Otherwise a new export runs, and its onPostExecute shares the result with the same
		// service name.
		mExportTask = new ExportTask(service).execute();
		return;
	}
	
	private MediaScannerConnection msConn = null;
	/**
	 * Adds the new file to the media index. The connection is stored in msConn so the callbacks
	 * can scan once connected and disconnect once the scan completes.
	 */
	private void scanPhoto(final String imageFileName) {
		msConn = new MediaScannerConnection(ShareActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
			public void onMediaScannerConnected() {
				try {
					msConn.scanFile(imageFileName, null);
				} catch (java.lang.IllegalStateException e) {
				}
			}

			public void onScanCompleted(String path, Uri uri) {
				msConn.disconnect();
			}

		});
		msConn.connect();
	}
	
	/**
	 * Draws the overlay text, then the frame, then the watermark onto bm in place. An exception
	 * stops the drawing where it happened, leaving whatever was already drawn.
	 */
	private void applyEffect(Bitmap bm, Typeface typeface, Matrix baseMatrix, Bitmap wm_bitmap) {
		Canvas canvas;
		Paint paint;
		Matrix textMatrix;
		Rect rect;
		String text;

		try {
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas = new Canvas(bm);
			canvas.save();

			// text
			text = mText;
			textMatrix = new Matrix(baseMatrix);
			// Scales the base matrix's output by the bitmap size. Example: a point the base matrix
			// maps to (0.5, 0.5) lands at (w/2, h/2), whatever the export resolution.
			textMatrix.postScale(bm.getWidth(), bm.getHeight());
			if(text!=null && !text.equals("")) {
				canvas.setMatrix(textMatrix);
				paint.setAntiAlias(true);
				if(typeface!=null)
					paint.setTypeface(typeface);
				paint.setColor(mTextColor);
				paint.setTextSize(54);
				rect = new Rect();
				paint.getTextBounds(text, 0, text.length(), rect);
				// Drawn at minus half the text bounds, which centres the text on the matrix
				// origin. The size of 54 is in matrix space, so it scales with the transform.
				canvas.drawText(text, -rect.width()/2, -rect.height()/2, paint);
			}
			canvas.restore();
			
			// frame
			if(mFrame!=0) {
				// The frame is decoded on every call, stretched over the whole bitmap and recycled
				// straight away, so no decoded frame is kept between calls.
				Bitmap frame = BitmapFactory.decodeResource(getResources(), FRAME[mFrame]);
				if(frame!=null) {
					paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_OVER));
					rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
					canvas.drawBitmap(frame, null, rect, paint);
					frame.recycle();
				}
			}
			// watermark
			if(wm_bitmap!=null) {
				paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_OVER));
				// The watermark is drawn at its own pixel size, anchored to the bottom-right
				// corner.
				rect = new Rect(
						bm.getWidth()-wm_bitmap.getWidth(), bm.getHeight()-wm_bitmap.getHeight(),
						bm.getWidth(), bm.getHeight());
				canvas.drawBitmap(wm_bitmap, null, rect, paint);
			}
		} catch (Exception e) {
		}
	}
	

	private void stopExportTask() {
		// Only a running task is cancelled, with interruption allowed, and the reference is
		// cleared in every case.
		if (mExportTask != null && mExportTask.getStatus() == AsyncTask.Status.RUNNING) {
			mExportTask.cancel(true);
		}
		mExportTask = null;
	}

	/**
	 * Encodes the listed image files into one animated GIF in memory, with a 250 ms delay between
	 * frames, and then writes it to test.gif in the output folder. A write error is only printed,
	 * and the path is returned anyway.
	 */
	private String createGif(ArrayList<String> list) {
		String saved_folder = SettingsHelper.getOutputFolder(this);
		String filename = saved_folder + "test.gif";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.setQuality(10);
		encoder.setDelay(250);
		encoder.start(bos);
		for (int i = 0; i < list.size(); i++) {
			Log.d(LOG_TAG, "Load image " + i);
			Bitmap bitmap = ImageTools.loadBitmap(this, Uri.fromFile(new File(list.get(i))), -1, -1, true);
			Log.d(LOG_TAG, "  encode...");
			encoder.addFrame(bitmap);
			Log.d(LOG_TAG, "  added...");
			bitmap.recycle();
		}
		encoder.finish();
		Log.d(LOG_TAG, "  finish...");
		bos.toByteArray();
		try {
			OutputStream outputStream = new FileOutputStream(filename);
			bos.writeTo(outputStream);
			outputStream.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return filename;
	}

	/**
	 * Has no members and is used only as the object that lockObject locks.
	 */
	static class ExportLock {
		
	}
	
	/**
	 * Exports on a background thread. onPreExecute captures the typeface and text matrix on the UI
	 * thread and pauses playback, doInBackground writes the file, and onPostExecute shares it.
	 */
	class ExportTask extends AsyncTask<Object, Integer, String> {
		private ProgressDialog mDialog;
		private Matrix mTextMatrix;
		private Typeface mTypeface;
		private int mError = 0;
		private String mServiceName = null;
		
		public ExportTask(String serviceName) {
			mServiceName = serviceName;
		}

		@Override
        protected String doInBackground(Object... params) {
			//
			// create bitmaps
			//
			synchronized (lockObject) {
				// The file name is the output folder plus a second-resolution timestamp, and the
				// extension is added once the format is chosen.
				String saved_folder = SettingsHelper.getOutputFolder(ShareActivity.this);
				String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss")
						.format(Calendar.getInstance().getTime());
				String filename = saved_folder + timeStamp;
				Bitmap wm_bitmap = null;
				boolean use_watermark = SettingsHelper.useWatermark(ShareActivity.this);
				boolean use_highres = SettingsHelper.useHighResolution(ShareActivity.this);
				if(use_watermark) {
					try {
						wm_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
					} catch (Exception e) {
					}
				}
				boolean use_gif = true;
				// Uses the same service rule as shareOn. The export-as-movie setting can also
				// force MP4 for every service.
				if(mServiceName.startsWith("face") || mServiceName.startsWith("flickr") ||
					mServiceName.startsWith("whatsapp") || mServiceName.startsWith("instagram")) {
					use_gif = false;
				}
				if(SettingsHelper.exportAsMovie(ShareActivity.this)) {
					use_gif = false;
				}
				if(use_gif) {
					filename += ".gif";
					// The fourth argument is 1000 / mFPS / 10. Example: fps 4 gives 250 / 10 = 25,
					// and fps 10 gives 10.
					int n = CameraActivity.invokeGifCreateStart(filename, 80,
							1000/ mFPS / 10, mEffect, wm_bitmap,
							use_highres?1:0, mDirection);
					for (int i = 0; i < n; i++) {
						Bitmap bm;
						// With no frame and no text, the native side builds each frame by itself.
						// Otherwise each frame comes back as a bitmap, gets its overlays from
						// applyEffect, and is handed back in playback order.
						if (mFrame == 0 && mText.equals("")) {
							CameraActivity.invokeGifCreateStep(i, mEffect, wm_bitmap, use_highres?1:0, mDirection);
						} else {
							int pos = mDirection == 0 ? i : n - i - 1;
							bm = CameraActivity.invokeGifCreateGet(pos, mEffect, use_highres?1:0);
							applyEffect(bm, mTypeface, mTextMatrix, wm_bitmap);
							CameraActivity.invokeGifCreateStep2(mDirection == 0 ? i : n - i
									- 1, bm);
							bm.recycle();
						}
						// Example: n = 8 at i = 3 reports 37 percent. The loop never reports 100,
						// because the last step gives (n - 1) * 100 / n.
						this.publishProgress((i * 100) / n);
					}
					// Finish runs only when the start call reported at least one frame.
					if (n > 0)
						CameraActivity.invokeGifCreateFinish();
				} else {
					filename += ".mp4";
					
					// The MP4 path reads the frames from the same native source as playback, at
					// the preview resolution.
					int w = CameraActivity.invokeGetFrameWidth();
					int h = CameraActivity.invokeGetFrameHeight();
					int n = CameraActivity.invokeGetNumberOfFrames();
					Bitmap bitmap;
					mError = 0;
					FileChannelWrapper ch = null;
					try {
						int fps = mFPS;
						// The RGB-to-YUV converter, the encoder and the output buffer are created
						// once and reused for every frame.
						RgbToYuv420 transform = new RgbToYuv420(0, 0);
						ch = NIOUtils.writableFileChannel(filename);
						MP4Muxer muxer = new org.jcodec.containers.mp4.muxer.MP4Muxer(ch, Brand.MP4);
						// The track timescale is the frame rate, so each frame below lasts one
						// unit, which is 1/fps of a second.
						FramesMP4MuxerTrack outTrack = muxer.addTrackForCompressed(TrackType.VIDEO, fps);
						H264Encoder encoder = new H264Encoder();
						// The buffer holds one encoded frame and is cleared after each encodeFrame
						// so the next frame can reuse it.
						ByteBuffer _out = ByteBuffer.allocate(w * h * 6);
						List<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
						List<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();
						Picture rgb = null;
						Picture yuv = null;
						int[] packed = null;
						// Stops at the first error. Each frame is fetched in play order, gets its
						// overlays, and is converted to planar RGB, then YUV 4:2:0, then H.264.
						for (int i = 0; i < n && mError == 0; i++) {
							bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
							int pos = mDirection == 0 ? i : n - i - 1;
							CameraActivity.invokeGetFrame(pos, bitmap, mEffect);
							applyEffect(bitmap, mTypeface, mTextMatrix, wm_bitmap);
							if (bitmap == null)
								mError = 1;
							if (rgb == null)
								rgb = Picture.create(bitmap.getWidth(), bitmap.getHeight(), ColorSpace.RGB);
							int[] dstData = rgb.getPlaneData(0);
							if (packed == null)
								packed = new int[bitmap.getWidth() * bitmap.getHeight()];
							bitmap.getPixels(packed, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

							// Unpacks ARGB ints into RGB triples and drops alpha. Example:
							// 0xFF336699 becomes 0x33, 0x66, 0x99.
							for (int row = 0, srcOff = 0, dstOff = 0; row < bitmap.getHeight(); row++) {
								for (int col = 0; col < bitmap.getWidth(); col++, srcOff++, dstOff += 3) {
									int pixel = packed[srcOff];
									dstData[dstOff] = (pixel >> 16) & 0xff;
									dstData[dstOff + 1] = (pixel >> 8) & 0xff;
									dstData[dstOff + 2] = (pixel) & 0xff;
								}
							}
							bitmap.recycle();
							if (yuv == null)
								yuv = Picture.create(rgb.getWidth(), rgb.getHeight(), ColorSpace.YUV420);
							// The rgb, yuv and packed buffers are allocated on the first frame and
							// reused, since every frame has the same size.
							transform.transform(rgb, yuv);
							ByteBuffer result = encoder.encodeFrame(_out, yuv);
							_out.clear();
							// The lists are cleared before each frame's parameter sets are
							// collected, so after the loop they hold only the last frame's sets,
							// which go into the sample entry.
							spsList.clear();
							ppsList.clear();
							H264Utils.encodeMOVPacket(result, spsList, ppsList);
							// Each frame is stored with timestamp i and duration 1 on the fps
							// timescale, and is marked as a key frame.
							outTrack.addFrame(new MP4Packet(result, i, fps, 1, i, true, null, i, 0));
							
							this.publishProgress((i * 100) / n);
						}
						// Push saved SPS/PPS to a special storage in MP4
						outTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList));
						// Write MP4 header and finalize recording
						muxer.writeHeader();
					} catch (IOException e) {
						e.printStackTrace();
						// Error values are added up: 1 for a missing bitmap, 2 for an I/O failure,
						// 4 for running out of memory. Example: 6 would mean both 2 and 4.
						mError += 2;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						mError += 4;
					} finally {
						// Closes the file channel whether the encoding succeeded or failed.
						NIOUtils.closeQuietly(ch);
					}
				}
			
				return filename; 
			}
        }

        @Override
        public void onProgressUpdate(Integer... value) {
        	// Runs on the UI thread with the percentage from publishProgress.
        	mDialog.setProgress(value[0]);
        }

		protected void onPreExecute() {
			// Reads the font and the live text transform here because they belong to UI objects,
			// and stores them for doInBackground to use.
			if(mFontName!=null && !mFontName.equalsIgnoreCase("")) {
				mTypeface = Typeface.createFromAsset(getAssets(), mFontName);
			}
			mTextMatrix = ((TouchTextView) findViewById(R.id.touchTextView)).getTextMatrix();

			String title = getResources().getString(R.string.please_wait);
			String message = getResources().getString(R.string.saving_image);
			
			mDialog = new ProgressDialog(ShareActivity.this);
			
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
			mDialog.setTitle(title);
			mDialog.setMessage(message);
			mDialog.setCancelable(false);
			mDialog.setMax(100);
			mDialog.show();
			// Playback is paused during the export and resumed in onPostExecute.
			mPlayingRunnable.onPause();
		}
		
        @Override
        /** The system calls this to perform work in the UI thread and delivers
          * the result from doInBackground() */
		protected void onPostExecute(String result) {
    		// Any non-zero mError is shown as a message, but a returned path is still scanned and
    		// shared.
    		mPlayingRunnable.onResume();
        	if(mError != 0) {
        		Helper.showMessage(ShareActivity.this, "Error : " + mError);
        	}
        	if(result!=null) {
        		scanPhoto(result);
				// The type is chosen from the extension and cached with the URI, so shareOn can
				// reuse the file while its format still fits the service.
				mCurrentUriType = result.endsWith(".gif") ? "image/gif" : "video/*";
				shareFile(mServiceName, mCurrentUri = Uri.fromFile(new File(result)), mCurrentUriType);
				try {
					mDialog.dismiss();
				} catch (Exception e) {
				}
        	}
		}
		
		@Override
		protected void onCancelled() {
		}
		
	    /**
	     * Builds a planar RGB picture from a bitmap with the same unpacking as the MP4 loop, but
	     * allocates new buffers on every call.
	     */
	    public Picture fromBitmap(Bitmap src) {
	        Picture dst = Picture.create(src.getWidth(), src.getHeight(), ColorSpace.RGB);
	        fromBitmap(src, dst);
	        return dst;
	    }

	    public void fromBitmap(Bitmap src, Picture dst) {
	        int[] dstData = dst.getPlaneData(0);

	        int[] packed = new int[src.getWidth() * src.getHeight()];

	        src.getPixels(packed, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

	        for (int i = 0, srcOff = 0, dstOff = 0; i < src.getHeight(); i++) {
	            for (int j = 0; j < src.getWidth(); j++, srcOff++, dstOff += 3) {
	                int rgb = packed[srcOff];
	                dstData[dstOff] = (rgb >> 16) & 0xff;
	                dstData[dstOff + 1] = (rgb >> 8) & 0xff;
	                dstData[dstOff + 2] = (rgb) & 0xff;
	            }
	        }
	    }
	}

	/**
	 * Returns false for every id, so processThumbnail never adds the pro badge and always returns
	 * the plain thumbnail.
	 */
	public static boolean isPro(int id) {
		return false;
	}

	/**
	 * One swatch per COLOR entry. The fixed-width child view gives each cell its width, and the
	 * cell's background shows the colour.
	 */
	class ColorAdapter extends BaseAdapter {
		private Context mContext;
		public ColorAdapter(Context c) {
			mContext = c;
		}
		public int getCount() {
			return COLOR.length;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reused cells keep their layout, and only the background colour is set again for the new
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				LinearLayout ll = new LinearLayout(mContext);
				View view = new View(mContext);
				ll.addView(view);
			    int d = ShareActivity.this.getResources().getDimensionPixelSize(R.dimen.color_item_width);
			    view.setLayoutParams(new LinearLayout.LayoutParams(d, LinearLayout.LayoutParams.MATCH_PARENT));
				v = ll;
			} else {
				v = convertView;
			}
			v.setBackgroundColor(COLOR[position]);
			return v;
		}
	}
	
	/**
	 * Lists THUMB_FRAME, and the frame-list click maps each position to the matching FRAME
	 * overlay.
	 */
	class FrameAdapter extends BaseAdapter {
		private Context mContext;

		public FrameAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return THUMB_FRAME.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Decodes the thumbnail. When isPro(position) is true, it would draw the pro badge onto a
		 * copy and recycle the original.
		 */
		private Bitmap processThumbnail(int position) {
		    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), THUMB_FRAME[position]);
	    	if (isPro(position) && bitmap != null) {
	    		try {
		    		Bitmap bom = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		    		Bitmap pro = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
			    	Canvas canvas = new Canvas(bom);
		            Paint paint = new Paint();
		            paint.setAntiAlias(true);
		            paint.setFilterBitmap(true);

			    	int osize = Math.min(bom.getWidth(), bom.getHeight());
			    	Rect drect = new Rect(bom.getWidth()-osize, bom.getHeight()-osize, osize, osize);
					Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					canvas.drawBitmap(bitmap, rect, rect, paint);
					canvas.drawBitmap(pro, null, drect, paint);
					
					bitmap.recycle();
					bitmap = bom;
	    		} catch (Exception e) {
	    		}
	    	}
	    	return bitmap;
	    }

		/**
		 * The thumbnail is decoded again each time a cell is bound. If decoding or binding throws,
		 * the cell is returned without a new image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
			View v;
			if (convertView == null) {
				v = getLayoutInflater().inflate(R.layout.thumbnail_item, parent, false);
			} else {
				v = convertView;
			}
			try {
			    imageView = (ImageView)v.findViewById(R.id.thumb);
			    imageView.setImageBitmap(processThumbnail(position));
			} catch (Exception e) {
			}
			return v;
		}
	}

	/**
	 * Decodes the image at up to the larger screen dimension on both sides and shows it in the
	 * preview, and leaves the preview unchanged if decoding gives null.
	 */
	private void loadImage(Uri uri) {
		int maxd = Math.max(getBaseContext().getResources()
				.getDisplayMetrics().widthPixels, getBaseContext()
				.getResources().getDisplayMetrics().heightPixels);
		Bitmap bitmap = ImageTools.loadBitmap(this, uri, maxd, maxd, true);

		if (bitmap != null) {
			ImageView img = (ImageView) findViewById(R.id.imageView);
			img.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Turns an ad-load error code into text for the log, and returns an empty string for any code
	 * not listed.
	 */
	private String getErrorReason(int errorCode) {
	    String errorReason = "";
	    switch(errorCode) {
	        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	            errorReason = "Internal error";
	            break;
	        case AdRequest.ERROR_CODE_INVALID_REQUEST:
	            errorReason = "Invalid request";
	            break;
	        case AdRequest.ERROR_CODE_NETWORK_ERROR:
	            errorReason = "Network Error";
	            break;
	        case AdRequest.ERROR_CODE_NO_FILL:
	            errorReason = "No fill";
	            break;
	    }
	    return errorReason;
	}
}
