/*
 * Runs a camera screen that records a short burst of preview frames and hands the result to
 * ShareActivity. Frames go from CameraPreview through mFrameAvailableCallback into the native
 * library, bracketed by invokeStart and invokeFinish, and finishCapture then lists the
 * capture-N.jpg files and opens ShareActivity. Gallery import follows the same native start, add,
 * finish sequence, using bitmaps instead of preview frames. The flags mRecordingStarted and
 * mCaptureIsRunning together with mPhotoIndex form the shared capture state that every button
 * handler checks. mParams is kept across restarts through preferences, the saved-state bundle and
 * the retained instance. Device orientation rotates the buttons and sets the orientation passed to
 * invokeStart.
 */
package com.pellevan.XnGifBase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import nl.changer.polypicker.ImagePickerActivity;

public class CameraActivity extends BaseActivity
{
    private static final String LOG_TAG = CameraActivity.class.getSimpleName();

    /**
     * Not read or written by any method here.
     */
    private int mCurrentPictureWidth;
    private int mCurrentPictureHeight;

    // Converts an NV21 (YUV420SP) frame into ARGB pixels
    void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) 
    {
        // Luma fills the first width*height bytes; each row pair shares one interleaved chroma row
        // after it, read as V then U.
        final int frameSize = width * height;
        int y1192;
        int r,g,b;
        int u = 0, v = 0;
        int yp = 0;
        int uvp;
        for (int j = 0; j < height; j++) {
            // j >> 1 makes rows 2k and 2k+1 read the same chroma row, and u and v reset to 0 at
            // the start of each row.
            uvp = frameSize + (j >> 1) * width;
            u = 0;
            v = 0;

            for (int i = 0; i < width; i++) 
            {
            	int y = yuv420sp[yp] & 0xff;
            	if (y < 16) y = 16;
                // A new V,U pair is read only on even columns, so each pair covers a 2x2 pixel
                // block.
                if ((i & 1) == 0) {
                    v = (yuv420sp[uvp++] & 0xff) - 128;
                    u = (yuv420sp[uvp++] & 0xff) - 128;
                }
                // Channels are fixed-point with 10 fractional bits, so 262143 (2^18 - 1) is 255
                // once shifted down. Example: y=16 with u=v=0 gives 0 and an opaque black pixel
                // 0xff000000.
                y1192 = 1192*(y-16);
                r = y1192 + 1634*v;
                g = y1192 - 833*v - 400*u;
                b = y1192 + 2066*u;
                // Clamping before the shifts stops an out-of-range channel from spilling into its
                // neighbour's byte.
                if (r < 0) r = 0; else if (r > 262143) r = 262143;
                if (g < 0) g = 0; else if (g > 262143) g = 262143;
                if (b < 0) b = 0; else if (b > 262143) b = 262143;
                // Each shift moves bits 10 to 17 of a channel into its byte. Example: y=235, u=v=0
                // gives 261048 for every channel, and the pixel becomes 0xFFFEFEFE.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) |
                            ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                yp++;
            }
        }
    }    

    /**
     * Request codes that onActivityResult uses to tell the share screen's return apart from the
     * image picker's result.
     */
    private static final int SHARE_ACTIVITY_REQUEST_CODE = 1;
    private static final int INTENT_REQUEST_GET_IMAGES = 2;

   	/**
   	 * The mode button cycles NORMAL, ENHANCED, STOP_MOTION and back to NORMAL; the value is stored
   	 * as an int in preferences.
   	 */
   	private static final int RECORD_MODE_NORMAL = 0;
   	private static final int RECORD_MODE_ENHANCED = 1;
   	private static final int RECORD_MODE_STOP_MOTION = 2;

	private OrientationEventListener mOrientationEventListener = null;

	/**
	 * Rounded device orientation in degrees, kept stable by CameraHelper.roundOrientation against
	 * the previous value.
	 */
	private int mCurrentOrientation = 0;
	/**
	 * Last value of (orientation + display rotation) % 360 that the buttons were rotated to.
	 */
	private int mOrientationCompensation = 0;

	/**
	 * Target frame count; startCapture replaces it with SettingsHelper.maxFrames.
	 */
	private int mPhotoNeeded = 12;
	/**
	 * True from startCapture until finishCapture or cancel, including while paused; it locks the
	 * settings, ratio and camera-switch buttons.
	 */
	private boolean mRecordingStarted = false;

  	private CameraPreview mPreview;
    private CameraHelper mCameraHelper;

    /**
     * Holds the user's capture choices. onRetainNonConfigurationInstance hands this object to the
     * next instance, and it is also saved to preferences and to the instance bundle.
     */
    private static class Params
    {
    	int cameraId = 0;
    	boolean isSquare = true;
    	int flashMode = 0;
    	int recordMode = RECORD_MODE_ENHANCED;
    }

    private Params mParams = new Params();

	/**
	 * The code here calls these in order: invokeStart, then invokeAddFrame or invokeAddBitmap per
	 * frame, then invokeFinish and invokeGetNumberOfFrames. invokeGetFrameFree runs on cancel or
	 * on return from sharing.
	 */
	native public static int invokeAddBitmap(Bitmap bmp);
    native public static int invokeAddFrame(byte[] buf, int width, int height);
	native public static int invokeGetFrame(int index, Bitmap bmp, int mode);
	native public static int invokeGetFramePrepare();
	native public static int invokeGetFrameFree();
	native public static int invokeGetFrameWidth();
	native public static int invokeGetFrameHeight();

	native public static int invokeFinish();
	native public static int invokeStart(String filename, int quality, int orientation, int square);
	native public static int invokeGetNumberOfFrames();

	native public static int invokeGifCreate(String filename, int quality, int delay, int effect, Bitmap watermark, int highres, int direction);
	native public static int invokeGifCreateStart(String filename, int quality, int delay, int effect, Bitmap watermark, int highres, int direction);
	native public static int invokeGifCreateStep(int index, int effect, Bitmap watermark, int highres, int direction);
	native public static int invokeGifCreateStep2(int index, Bitmap bmp);
	native public static Bitmap invokeGifCreateGet(int index, int effect, int highres);
	native public static int invokeGifCreateFinish();
		
    static {
        // Loads the native library when the class is initialised, before any native method can be
        // called.
        System.loadLibrary("ndkmain");
    }

    /**
     * Window flags and the content view are set before any view lookup. Params come from the
     * retained instance after a configuration change, and from preferences otherwise. With nothing
     * stored, the record mode falls back to NORMAL, not the ENHANCED default of Params.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean fullscreen = SettingsHelper.isFullscreen(this);
        if (fullscreen)
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main2);

        Params data = (Params)getLastNonConfigurationInstance();
        if (data != null)
        	mParams = data;
        else
        {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			mParams.isSquare = prefs.getBoolean("is_square", true);
			mParams.cameraId = prefs.getInt("cameraId", 0);
			mParams.flashMode = prefs.getInt("flash_mode", 0);
			mParams.recordMode = prefs.getInt("record_mode", RECORD_MODE_NORMAL);
		}
        	 	
        mCameraHelper = new CameraHelper(this);

        // initUI creates mOrientationEventListener, which onResume and onPause then enable and
        // disable.
        initUI();
        init();
    
        // Only one of the promo and import buttons stays visible, chosen by platform version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
        	findViewById(R.id.promo_button).setVisibility(View.GONE);
        else
        	findViewById(R.id.import_button).setVisibility(View.GONE);
    }             

    /**
     * Builds a new preview for mParams.cameraId on every resume, because onPause releases and
     * removes it.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        try {
			mPreview = new CameraPreview(this, mParams.cameraId);
			mPreview.setFocus(SettingsHelper.useFocus(this));

	        ((LinearLayout)findViewById(R.id.layoutPreview)).addView(mPreview);
	        mPreview.setFrameAvailableCallback(mFrameAvailableCallback);
	        mPreview.setFlashMode(mParams.flashMode);
			findViewById(R.id.flash_camera).setVisibility(mPreview.flashIsSupported() ? View.VISIBLE : View.GONE);
       		((ImageView)findViewById(R.id.flash_camera)).setImageResource(mParams.flashMode == 0 ? R.drawable.flash_off : R.drawable.flash_on);
        } 
        catch (RuntimeException e) 
        {
			// If opening the camera throws, mPreview keeps the null set by onPause, and the
			// handlers that check it do nothing.
			findViewById(R.id.infoText).setVisibility(View.VISIBLE);
        }
 
		// Runs even when the camera failed to open, so the buttons keep following the device
		// orientation.
		mOrientationEventListener.enable();
       }

    @Override
    protected void onPause() 
    {
    	super.onPause();
    	// The preview is stopped before it leaves the layout so the camera is released while
    	// paused.
    	if (mPreview != null)
    	{
    		mPreview.stop();
    		((LinearLayout)findViewById(R.id.layoutPreview)).removeView(mPreview);
    	}
    	mPreview = null;
    	mOrientationEventListener.disable();

    	// commit() writes synchronously, so the values are stored before the pause returns;
    	// onCreate reads them back under the same keys.
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	editor.putBoolean("is_square", mParams.isSquare);
    	editor.putInt("cameraId", mParams.cameraId);
    	editor.putInt("flash_mode", mParams.flashMode);
    	editor.putInt("record_mode", mParams.recordMode);
    	editor.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        // Uses the same keys as the preferences; onRestoreInstanceState reads them back into
        // mParams.
        outState.putInt("cameraId", mParams.cameraId);
        outState.putBoolean("is_square", mParams.isSquare);
        outState.putInt("flash_mode", mParams.flashMode);
        outState.putInt("record_mode", mParams.recordMode);
     }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        mParams.cameraId = savedInstanceState.getInt("cameraId");
        mParams.isSquare = savedInstanceState.getBoolean("is_square");
        mParams.flashMode = savedInstanceState.getInt("flash_mode");
        mParams.recordMode = savedInstanceState.getInt("record_mode");
    }

    @Override
    public Object onRetainNonConfigurationInstance() 
    {
        // The live mParams object itself is handed over.
        return mParams;
    }

    /**
     * Returning from sharing frees the native frames and resets the counter. Picker results go
     * through the native start, add, finish sequence, and then ShareActivity opens with no extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) 
    {
    	if (requestCode == SHARE_ACTIVITY_REQUEST_CODE)
    	{
    		invokeGetFrameFree();
    		mPhotoIndex = 0;
    	}
    	else if (requestCode == INTENT_REQUEST_GET_IMAGES) 
    	{
    		if (resultCode == Activity.RESULT_OK) 
    		{
    			Parcelable[] parcelableUris = data.getParcelableArrayExtra("nl.changer.polypicker.extra.selected_image_uris");
    			if (parcelableUris != null)
    			{
		            // Java doesn't allow array casting, this is a little hack
		        	Uri[] uris = new Uri[parcelableUris.length];
		            System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

	    			String saved_folder = SettingsHelper.getOutputFolder(this);
	    	        File mediaStorageDir = new File(saved_folder);
	    	        mediaStorageDir.mkdir();

    	            // Imported images use orientation 0 and JPEG quality 85; the square flag
    	            // follows the current ratio setting.
    	            invokeStart(saved_folder, 85, 0, mParams.isSquare ? 1 : 0);

		            if (uris != null)
		            {
		                for (Uri uri : uris) 
		                {
		                	// Each image is loaded within 1024x1024 and recycled right after it is
		                	// added, so only one decoded bitmap is held at a time. Images that
		                	// fail to load are skipped.
		                	Bitmap bm = ImageTools.loadBitmap(uri.getPath(), 1024, 1024);
		                	if (bm != null)
		                	{
		                		invokeAddBitmap(bm);
		                		bm.recycle();
		                	}
		                }
		            }
    	            invokeFinish();

    	            Intent intent = new Intent(this, ShareActivity.class);
					startActivity(intent);
    			}
    		}
    	}
    }     

    /**
     * Rounds the orientation so that the UI doesn't switches between portrait and
     * landscape while the user is taking photos.
     */
    private void onOrientationChanged(final int orientation) 
    {
        // Example: with display rotation 0, a device at 270 gives a compensation of 270, mapped to
        // 90. From 0 the buttons then animate 0 to 90.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        mCurrentOrientation = CameraHelper.roundOrientation(orientation, mCurrentOrientation);

        int orientationCompensation = mCurrentOrientation + CameraHelper.getDisplayRotation(this);
        orientationCompensation = orientationCompensation % 360;
        
        if (mOrientationCompensation != orientationCompensation)
        {
        	float from = mOrientationCompensation;
        	float to = orientationCompensation;
        	
        	// The remap sends 90 and 270 to their negatives (270 becomes 90, 90 becomes -90),
        	// keeping animation angles between -90 and 180.
        	if (to == 270)
        		to = 90;
        	else if (to == 90)
        		to = -90;
        	if (from == 270)
        		from = 90;
        	else if (from == 90)
        		from = -90;

        	animateButtons(from, to);
        	Log.d(LOG_TAG, "Orientation changed: "+mOrientationCompensation);
            // Stored only after the animation starts, so the next change animates from this angle.
            mOrientationCompensation = orientationCompensation;
        }

    }

    /**
     * Must run before onResume enables the orientation listener created here. Buttons that change
     * settings or cameras check mRecordingStarted or mCaptureIsRunning, so they have no effect
     * during a recording.
     */
    private void initUI() 
    {
    	((OverlayPreview)findViewById(R.id.overlayPreview)).setUseGrid(false);
    	((OverlayPreview)findViewById(R.id.overlayPreview)).setSquare(mParams.isSquare);

   		findViewById(R.id.ratio_camera).setSelected(mParams.isSquare);

   		mOrientationEventListener = new OrientationEventListener(this) 
        {
            @Override
            public void onOrientationChanged(int orientation) 
            {
               	CameraActivity.this.onOrientationChanged(orientation);
            }
        };
        
    	findViewById(R.id.info).setOnClickListener(new OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    		}
    	});

    	findViewById(R.id.settings).setOnClickListener(new OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
                if (mRecordingStarted == false)
                {
					Intent intent = new Intent(CameraActivity.this, InfoActivity.class);
					startActivity(intent);
				}
    		}
    	});

    	findViewById(R.id.import_button).setOnClickListener(new OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
				Intent intent = new Intent(CameraActivity.this, ImagePickerActivity.class);
				startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
    		}
    	});

		if (mParams.recordMode == RECORD_MODE_NORMAL)
			((ImageView)findViewById(R.id.mode_button)).setImageResource(R.drawable.mode_0);
		else if (mParams.recordMode == RECORD_MODE_ENHANCED)
			((ImageView)findViewById(R.id.mode_button)).setImageResource(R.drawable.mode_1);
		else
			((ImageView)findViewById(R.id.mode_button)).setImageResource(R.drawable.mode_2);

		findViewById(R.id.mode_button).setOnClickListener(new OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			// Each tap moves to the next mode, updates the icon and flashes the mode name
    			// through setInfo.
    			if (mParams.recordMode == RECORD_MODE_NORMAL)
    			{
	    			mParams.recordMode = RECORD_MODE_ENHANCED;
					((ImageView)findViewById(R.id.mode_button)).setImageResource(R.drawable.mode_1);
					setInfo(R.string.mode_1);
				}
				else if (mParams.recordMode == RECORD_MODE_ENHANCED)
				{
	    			mParams.recordMode = RECORD_MODE_STOP_MOTION;
					((ImageView)findViewById(R.id.mode_button)).setImageResource(R.drawable.mode_2);
					setInfo(R.string.mode_2);
				}
				else
				{
	    			mParams.recordMode = RECORD_MODE_NORMAL;
					((ImageView)findViewById(R.id.mode_button)).setImageResource(R.drawable.mode_0);
					setInfo(R.string.mode_0);
				}
    		}
    	});

    	findViewById(R.id.ratio_camera).setOnClickListener(new OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    		{
                if (mRecordingStarted == false)
                {
					mParams.isSquare = !mParams.isSquare;
					((OverlayPreview)findViewById(R.id.overlayPreview)).setSquare(mParams.isSquare);
					v.setSelected(mParams.isSquare);
				}
    		}
    	});
    	
    	// Switching is offered only when both a front and a back camera exist.
    	if (mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera())
    	{
	    	findViewById(R.id.switch_camera).setOnClickListener(new OnClickListener() 
	    	{
	    		@Override
	    		public void onClick(View v) 
	    		{
	                if (mRecordingStarted == false && mPreview != null)
	                {
		    			// Cycles camera ids modulo the camera count; example: 2 cameras and id 1
		    			// gives 0.
		    			mParams.cameraId = (mPreview.getCameraId() + 1) % mCameraHelper.getNumberOfCameras();
			    		
			    		// The old preview is stopped and removed before a new one opens the next
			    		// camera, so two previews never hold cameras at once.
			    		mPreview.stop();
			            ((LinearLayout)findViewById(R.id.layoutPreview)).removeView(mPreview);
		
			    		mPreview = new CameraPreview(CameraActivity.this, mParams.cameraId);
			    		mPreview.setFocus(SettingsHelper.useFocus(CameraActivity.this));
			            mPreview.setFrameAvailableCallback(mFrameAvailableCallback);
			            ((LinearLayout)findViewById(R.id.layoutPreview)).addView(mPreview);
			            mPreview.setFlashMode(mParams.flashMode);
						findViewById(R.id.flash_camera).setVisibility(mPreview.flashIsSupported() ? View.VISIBLE : View.GONE);
					}
	    		}
	    	});
    	}
    	else
    	{
   			findViewById(R.id.switch_camera).setVisibility(View.GONE);
    	}

    	// One button serves three states: running (stop), not started (start) and paused (resume).
    	findViewById(R.id.camera_button).setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
    			// Stop capture
    			if (mCaptureIsRunning)
    			{
    				if (mParams.recordMode == RECORD_MODE_NORMAL)
    				{
    					// Normal mode ignores a stop until at least two frames have been added;
    					// mPhotoIndex starts at 1.
    					if (mPhotoIndex > 2)
    						finishCapture();
    				}
    				else
    				{
		    			// Other modes finish once mPhotoIndex reaches mPhotoNeeded and pause
		    			// before that, so the pause bar with cancel and OK appears.
		    			if (mPhotoIndex >= mPhotoNeeded)
		    				finishCapture();
		    			else
		    				pauseCapture();
	    			}
    			}
    			// Start capture
    			else if (mRecordingStarted == false)
    			{
    				startCapture();
    			}
    			// Continue capture
    			else
    			{
    				continueCapture();
    			}
    		}
    	});

    	
    	// An empty listener makes the bar clickable, so taps on it are consumed.
    	findViewById(R.id.top_bar2).setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
    		}
    	});
    	
    	findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
                findViewById(R.id.camera_button_back).clearAnimation();
   				findViewById(R.id.top_bar2).setVisibility(View.GONE);
	    		mCaptureIsRunning = false;
	    		mRecordingStarted = false;

				findViewById(R.id.camera_button).setSelected(false);
	            ((MyTextView)findViewById(R.id.label)).setVisibility(View.GONE);
	            findViewById(R.id.mode_button).setVisibility(View.VISIBLE);

	            // Drops the native frames of the abandoned recording; invokeFinish is not called
	            // on this path.
	            invokeGetFrameFree();
	    		mPhotoIndex = 0;
    		}
    	});

    	findViewById(R.id.button_ok).setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
  				if (mRecordingStarted)
  					finishCapture();
    		}
    	});    	

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) 
		{
			// no flash available on this device
			findViewById(R.id.flash_camera).setVisibility(View.GONE);
		}

		findViewById(R.id.flash_camera).setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v) 
    		{
				// The flash toggles only while frames are not being captured and a preview exists.
				if (!mCaptureIsRunning && mPreview != null)
				{
					mParams.flashMode = mParams.flashMode == 1 ? 0 : 1;

					if (mPreview != null) 
		               	mPreview.setFlashMode(mParams.flashMode);

		       		((ImageView)findViewById(R.id.flash_camera)).setImageResource(mParams.flashMode == 0 ? R.drawable.flash_off : R.drawable.flash_on);
				}
    		}
    	});

    }

	/**
	 * Shows the text at size 35 during the fade animation, then hides it and restores size 16 when
	 * the animation ends.
	 */
	private void setInfo(int id)
	{
		((TextView)findViewById(R.id.infoText)).setText(id);
		((TextView)findViewById(R.id.infoText)).setTextSize(35);
		findViewById(R.id.infoText).setVisibility(View.VISIBLE);

		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.info_fade);
		anim1.setAnimationListener(new AnimationListener()
		{
			public void onAnimationStart(Animation animation) 
			{
			}

			public void onAnimationRepeat(Animation animation) 
			{
			}

			public void onAnimationEnd(Animation animation) 
			{
				findViewById(R.id.infoText).setVisibility(View.GONE);
				((TextView)findViewById(R.id.infoText)).setTextSize(16);
			}
		});
		findViewById(R.id.infoText).startAnimation(anim1);
	}
	
	/**
	 * File paths sent to ShareActivity under "listUri". startCapture and finishCapture clear it
	 * before refilling.
	 */
	private ArrayList<String> mPhotoList = new ArrayList<String>();

	/**
	 * Takes a still picture with only a JPEG callback. Each saved picture posts the next call,
	 * until mPhotoIndex goes past 4, and then finishCapture runs. Starting from 1 that is four
	 * pictures.
	 */
	@SuppressLint("NewApi")
	private void takePhoto()
	{
        ((MyTextView)findViewById(R.id.label)).setText(String.format("%d", mPhotoIndex));
        findViewById(R.id.label).setVisibility(View.VISIBLE);
		
		final int image_rotation;

		if (mPreview.getInstance() != null)
		{
			Camera.Parameters params = mPreview.getInstance().getParameters();

			// The sum is not reduced modulo 360, so anything other than 90, 180, 270 or -90 takes
			// the default branch.
			switch (mCurrentOrientation + CameraHelper.getDisplayRotation(this))
			{
				case 90 : if (mPreview.isFacing())
							image_rotation = 180;
						  else
							image_rotation = 180;
						  break; 

				case 180 : if (mPreview.isFacing())
							image_rotation = 90;
						  else
							image_rotation = 270;
						  break;
				
				case 270 :
				case -90 : if (mPreview.isFacing())
							image_rotation = 0;
						  else
							image_rotation = 0;
						  break;

				default  : if (mPreview.isFacing())
							image_rotation = 270;
						  else
							image_rotation = 90;
						  break;
			}
			
			params.setRotation(image_rotation);
			
			mPreview.getInstance().setParameters(params);

			SettingsHelper.getSilentMode(this);

			// The null shutter and raw callbacks mean only the compressed JPEG bytes come back.
			mPreview.getInstance().takePicture(null, null, new Camera.PictureCallback() 
			{
				@Override
				public void onPictureTaken(byte[] data, final Camera camera) 
				{
					String saved_folder = SettingsHelper.getOutputFolder(CameraActivity.this);
					String filename = "capture-"+mPhotoIndex+".jpg";

					// The file name is joined to the folder string with no separator added, so the
					// folder must end with one.
					File pictureFile = new File(saved_folder+filename);
					if (pictureFile == null) 
					{
					    Log.d(LOG_TAG, "Error creating media file, check storage permissions");
					}
					else
					{
						try 
						{
							FileOutputStream fos = new FileOutputStream(pictureFile);
							fos.write(data);
							fos.close();
						}
						catch (FileNotFoundException e) 
						{
							Log.d(LOG_TAG, "File not found: " + e.getMessage());
						}
						catch (IOException e) 
						{
							Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
						}

						String full_filename = pictureFile.getAbsolutePath();
	                    
						// Front camera: mirror the image
						if (mPreview.isFacing() && mCameraHelper.getNumberOfCameras() != 1)
						{
							if (image_rotation == 0)
								Util.applyExifOrientation(full_filename, ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
							else if (image_rotation == 180)
								Util.applyExifOrientation(full_filename, ExifInterface.ORIENTATION_FLIP_VERTICAL);
							else if (image_rotation == 270)
								Util.applyExifOrientation(full_filename, ExifInterface.ORIENTATION_TRANSVERSE);
							else if (image_rotation == 90)
								Util.applyExifOrientation(full_filename, ExifInterface.ORIENTATION_TRANSPOSE);
						}					

						mPhotoList.add(full_filename);

					    // Taking a picture stops the preview, so it is restarted on the handler's
					    // thread before the next picture.
					    mHandler.post(new Runnable() 
						{
					        public void run() 
					        {
					    		camera.startPreview();
					    		
					    		mPhotoIndex++;
					    		if (mPhotoIndex <= 4)
					    			takePhoto();
					    		else
					    			finishCapture();
					        }
					    });
					}
				}
			});
		}
	}

	/**
	 * True only while frames are actually being taken; pausing clears it while mRecordingStarted
	 * stays true.
	 */
	private boolean mCaptureIsRunning = false;
	/**
	 * Counts frames added; startCapture sets it to 1, and cancel or return from sharing resets it
	 * to 0.
	 */
	private int mPhotoIndex = 0;
	
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    final Handler mHandler = new Handler();

	/**
	 * Each accepted frame goes to the native library and advances mPhotoIndex. Example:
	 * mPhotoNeeded 12 and a start at 1 add frames 1 to 12, the index reaches 13 and capture
	 * finishes.
	 */
	private CameraPreview.FrameAvailableCallback mFrameAvailableCallback = new CameraPreview.FrameAvailableCallback() 
	{
        // Starts at 0, so the first frame after startCapture always passes the 250 ms check even
        // though mPhotoIndex is 1.
        private long mCurrentTime = 0;

		@Override
        public void onFrameAvailable(byte[] data, int width, int height) 
		{
			// Only the first frame, then one frame every 250 ms
			if (mCaptureIsRunning && (mPhotoIndex == 0 || System.currentTimeMillis() - mCurrentTime >= 250))
			{
				mCurrentTime = System.currentTimeMillis();

		        ((MyTextView)findViewById(R.id.label)).setText(String.format("%d", mPhotoIndex));
		        findViewById(R.id.label).setVisibility(View.VISIBLE);

				invokeAddFrame(data, width, height);
				mPhotoIndex++;
				if (mPhotoIndex > mPhotoNeeded)
					finishCapture();
				else if (mParams.recordMode == RECORD_MODE_STOP_MOTION)
					pauseCapture();
			}
        }
    };

	/**
	 * Pairs a frame index with the path of the JPEG written for it.
	 */
	class MyResult
	{
		public int id;
		public String filename;
		
		MyResult(int _id, String _filename)
		{
			id = _id;
			filename = _filename;
		}
	};

	/**
	 * Expects params in order: ARGB int[] pixels, frame index, width, height. It writes a JPEG off
	 * the main thread, and onPostExecute collects the path on the main thread.
	 */
	class FrameHandler extends AsyncTask<Object, Void, MyResult>
	{
		@Override
		protected MyResult doInBackground(Object... param) 
		{
			final int[] buf = (int[])param[0];
			final int index = (Integer)param[1];
			final int width = (Integer)param[2];
			final int height = (Integer)param[3];

	    	Bitmap bitmap = Bitmap.createBitmap(buf, width, height, Bitmap.Config.ARGB_8888);

			if (mParams.isSquare)
			{
				int size = Math.min(width, height);
				RectF rect = new RectF();
				// The crop is a centred square given as fractions of the image. Example: 640x480
				// gives size 480, left 80/640 = 0.125, right 0.875, top 0 and bottom 1.
				rect.top = (float)((height - size)/2) / height;
				rect.left = (float)((width - size)/2) / width;
				rect.bottom = rect.top + (float)size/height;
				rect.right = rect.left + (float)size/width;
				bitmap = ImageTools.cropImage(
						bitmap,
						rect, true);
			}

	    	String saved_folder = SettingsHelper.getOutputFolder(CameraActivity.this);
	        File mediaStorageDir = new File(saved_folder);
	        mediaStorageDir.mkdir();
					
			String filename = "capture-"+index+".jpg";

			File pictureFile = new File(saved_folder+filename);
			if (pictureFile == null) 
			{
			    Log.d(LOG_TAG, "Error creating media file, check storage permissions");
			}
			else
			{
				try 
				{
			        FileOutputStream fOut = new FileOutputStream(pictureFile);
					// JPEG quality 85, the same quality passed to invokeStart.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				    fOut.flush();
					fOut.close();
				}
			    catch (FileNotFoundException e) {
			        Log.d(LOG_TAG, "File not found: " + e.getMessage());
			    } catch (IOException e) {
			        Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
			    } 
				
				// The same orientation switch as takePhoto; this one passes the degree value
				// itself to applyExifOrientation.
				int rotation;
				switch (mCurrentOrientation + CameraHelper.getDisplayRotation(CameraActivity.this))
				{
					case 90 : if (mPreview.isFacing())
								rotation = 180;
							  else
								rotation = 180;
							  break; 

					case 180 : if (mPreview.isFacing())
								rotation = 90;
							  else
								rotation = 270;
							  break;
					
					case 270 :
					case -90 : if (mPreview.isFacing())
								rotation = 0;
							  else
								rotation = 0;
							  break;

					default  : if (mPreview.isFacing())
								rotation = 270;
							  else
								rotation = 90;
							  break;
				}

				Util.applyExifOrientation(pictureFile.getAbsolutePath(), rotation);
				
		    	bitmap.recycle();

				return new MyResult(index, pictureFile.getAbsolutePath());
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(MyResult result) 
		{
			Log.d(LOG_TAG, "## Task finished: "+result);

			mPhotoList.add(result.filename);
			// ShareActivity opens only when the count equals mPhotoNeeded exactly, and for a
			// result, so returning from it frees the native frames.
			if (mPhotoList.size() == mPhotoNeeded)
			{
				Intent intent = new Intent(CameraActivity.this, ShareActivity.class);
				Bundle res = new Bundle();
				res.putStringArrayList("listUri", mPhotoList);
				intent.putExtras(res);
				startActivityForResult(intent, SHARE_ACTIVITY_REQUEST_CODE);
			}
	    }
	}

	/**
	 * Does nothing without a preview. Otherwise it resets the counters, picks the frame target and
	 * an EXIF orientation from device and display rotation, and starts the native recording.
	 */
	private void startCapture()
	{
		if (mPreview != null)
		{
			findViewById(R.id.mode_button).setVisibility(View.GONE);
			findViewById(R.id.camera_button).setSelected(true);
			mCaptureIsRunning = true;
			mRecordingStarted = true;

			mPhotoNeeded = SettingsHelper.maxFrames(this);
			mPhotoIndex = 1;
			mPhotoList.clear();

			String saved_folder = SettingsHelper.getOutputFolder(this);
	        File mediaStorageDir = new File(saved_folder);
	        mediaStorageDir.mkdir();

			// Compute orientation
			int orientation;
			// The sum is not reduced modulo 360, so any value other than 90, 180, 270 or -90
			// (including 0 and 360) takes the default branch.
			switch (mCurrentOrientation + CameraHelper.getDisplayRotation(CameraActivity.this))
			{
				// The front camera gets the mirrored counterpart of each orientation.
				case 90 : if (mPreview.isFacing()) 
							orientation = ExifInterface.ORIENTATION_FLIP_VERTICAL;
						  else  
							orientation = ExifInterface.ORIENTATION_ROTATE_180;
						  break; 

				case 180 : if (mPreview.isFacing()) 
							orientation = ExifInterface.ORIENTATION_TRANSPOSE;
						  else  
							orientation = ExifInterface.ORIENTATION_ROTATE_270;
						  break; 
				
				case 270 :
				case -90 : if (mPreview.isFacing()) 
    						orientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
      						else 
    						orientation = ExifInterface.ORIENTATION_UNDEFINED;
    						break;

				default  : if (mPreview.isFacing()) 
							orientation = ExifInterface.ORIENTATION_TRANSVERSE;
						  else 
							orientation = ExifInterface.ORIENTATION_ROTATE_90;
						  break;
			}

    	    // The EXIF orientation, JPEG quality 85 and square flag are fixed for the whole
    	    // recording at start.
    	    invokeStart(saved_folder, 85, orientation, mParams.isSquare ? 1 : 0);

            // The 3-second spin marks an active recording; finishCapture and cancel clear it.
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.camera_rotate);
            anim.setDuration(3000);
            findViewById(R.id.camera_button_back).startAnimation(anim);
		}
	}
	
	/**
	 * Resumes after a pause without touching mPhotoIndex or the native recording, so new frames
	 * append to the same sequence.
	 */
	private void continueCapture()
	{
		if (mPreview != null)
		{
			mCaptureIsRunning = true;
			findViewById(R.id.camera_button).setSelected(true);
		}
	}
	
	/**
	 * Stops taking frames but leaves mRecordingStarted true, and shows the bar holding cancel and
	 * OK.
	 */
	private void pauseCapture() 
	{
		mCaptureIsRunning = false;
		findViewById(R.id.camera_button).setSelected(false);
   		findViewById(R.id.top_bar2).setVisibility(View.VISIBLE);
	}

	/**
	 * Resets the UI and capture flags, closes the native recording and opens ShareActivity. It is
	 * not opened for a result, so onActivityResult's share branch does not run afterwards.
	 */
	private void finishCapture()
	{
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
		findViewById(R.id.camera_button_back).clearAnimation();
   		findViewById(R.id.top_bar2).setVisibility(View.GONE);
		findViewById(R.id.mode_button).setVisibility(View.VISIBLE);
		mCaptureIsRunning = false;
		mRecordingStarted = false;

		findViewById(R.id.camera_button).setSelected(false);
        ((MyTextView)findViewById(R.id.label)).setVisibility(View.GONE);

		String saved_folder = SettingsHelper.getOutputFolder(this);
        File mediaStorageDir = new File(saved_folder);
		
        invokeFinish();

		mPhotoList.clear();
		// Paths are rebuilt from the native frame count as capture-0 to capture-(n-1), not from
		// the paths collected during capture.
		for (int i = 0; i < invokeGetNumberOfFrames(); i++)
		{
			String filename = saved_folder;
			filename += "capture-"+i+".jpg";
			mPhotoList.add(filename);
		}

		Intent intent = new Intent(this, ShareActivity.class);
		Bundle res = new Bundle();
		res.putStringArrayList("listUri", mPhotoList);
		intent.putExtras(res);
		startActivity(intent);
	}

    /**
     * Rotates about the view's centre over 500 ms at a linear rate; fillAfter keeps the end angle
     * after the animation stops.
     */
    private RotateAnimation getAnim(float from, float to)
    {
        final RotateAnimation rotateAnim = new RotateAnimation(from, to,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setFillAfter(true); 
        rotateAnim.setFillBefore(true); 
        rotateAnim.setDuration(500);
        rotateAnim.setInterpolator(new LinearInterpolator());
        return rotateAnim;
    }

	/**
	 * Rotates only buttons that are visible. Each view except the ratio button gets its own
	 * Animation object, which it shares with switch_camera.
	 */
	private void animateButtons(float from, float to) 
	{
		Animation anim = getAnim(from, to);
		findViewById(R.id.camera_button).startAnimation(anim);
		anim = getAnim(from, to);

		if (findViewById(R.id.info).getVisibility() == View.VISIBLE)
			findViewById(R.id.info).startAnimation(anim);

		anim = getAnim(from, to);

		if (findViewById(R.id.switch_camera).getVisibility() == View.VISIBLE)
			findViewById(R.id.switch_camera).startAnimation(anim);
		
		if (findViewById(R.id.ratio_camera).getVisibility() == View.VISIBLE)
			findViewById(R.id.ratio_camera).startAnimation(anim);

		if (findViewById(R.id.album_button).getVisibility() == View.VISIBLE)
			findViewById(R.id.album_button).startAnimation(getAnim(from, to));
	}
}
