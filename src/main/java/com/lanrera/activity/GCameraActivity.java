/*
 * Shows a full-screen landscape camera preview with an overlay, then either captures a JPEG
 * cropped to the rectangle from the OVERLAY_RECT intent extra or, in rectangle-configure mode,
 * reports the adjusted rectangle. onCreate parses the extra into OverlayRect and the static flags,
 * then wires the surface callbacks, the DrawOnTop overlay and the capture button. surfaceCreated
 * opens the camera and picks preview and picture sizes, surfaceChanged starts the preview, and
 * surfaceDestroyed or onStop release the camera. The JPEG callback scales the rectangle from
 * screen pixels to picture pixels, crops, saves to CAPT_FILE and reports the outcome through
 * GoDBVMActivity.gWrap.postNotify before finishing.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.openda.apps.qxmobilewarehouse.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCameraActivity extends Activity implements SurfaceHolder.Callback {

	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;

	Camera camera;
	boolean previewing = false;
	LayoutInflater controlInflater = null;
	int deviceScrWidth;
	int deviceScrHeight;
	DisplayMetrics dm = new DisplayMetrics();

	/**
	 * Parsed OVERLAY_RECT extra, whose "Rect" object gives the crop in screen pixels and the
	 * optional flags. It stays null only if parsing the extra fails, and then the JPEG callback
	 * saves the whole picture.
	 */
	JSONObject OverlayRect = null;
	String saveFilename;
	public static Rect orgRect;
	/**
	 * These three flags are static, so when a new extra lacks a key they keep the value from an
	 * earlier launch.
	 */
	public static boolean rectconfigure = false;
	public static boolean need_autofocus = false;
	public static JSONArray enableconfigpoints;

	final int RESULT_SAVEIMAGE = 0;
	Button buttonTakePicture;

	/**
	 * Chosen in surfaceCreated. mPreviewSize must be set before the picture-size search, which
	 * compares aspect ratios against it.
	 */
	private List<Camera.Size> mSupportedPreviewSizes;
	public Camera.Size mPreviewSize;
	private List<Camera.Size> mSupportedResolutionSizes;
	public Camera.Size mResolutionSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Landscape is requested before the metrics are read, and the crop ratios later divide
		// picture width and height by these screen values.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.camera);

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		deviceScrWidth = dm.widthPixels;
		deviceScrHeight = dm.heightPixels;
		saveFilename = getIntent().getStringExtra("CAPT_FILE");

		String json = getIntent().getStringExtra("OVERLAY_RECT");
		// The keys are optional. Bad JSON or a missing "Rect" is only printed, which leaves
		// OverlayRect as parsed (or null) and the static flags unchanged.
		try {
			OverlayRect = new JSONObject(json);
			JSONObject rect = OverlayRect.getJSONObject("Rect");

			if (rect.has("rectconfigure")) {
				rectconfigure = rect.getBoolean("rectconfigure");
			}
			if (rect.has("autofocus")) {
				need_autofocus = rect.getBoolean("autofocus");
			}
			if (rect.has("enableconfigpoints")) {
				enableconfigpoints = rect.getJSONArray("enableconfigpoints");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		surfaceView = findViewById(R.id.camerapreview);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Before Honeycomb the camera preview needs a push-buffers surface.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The overlay gets the screen size and the same JSON, so its rectangle is in the screen
		// pixels that the JPEG callback later scales.
		DrawOnTop overlay = new DrawOnTop(this);
		overlay.setParams(deviceScrWidth, deviceScrHeight, OverlayRect);
		addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The control layout is added after the overlay, so the controls draw above it.
		controlInflater = LayoutInflater.from(getBaseContext());
		View viewControl = controlInflater.inflate(R.layout.control, null);
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(viewControl, layoutParamsControl);

		buttonTakePicture = findViewById(R.id.takepicture);
		buttonTakePicture.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// Disabled at once so a second tap cannot start another capture while one is
				// running. The success paths finish the activity rather than enable it again.
				buttonTakePicture.setEnabled(false);
				if (rectconfigure) {
					if (GoDBVMActivity.gWrap != null) {
						// DrawOnTop sets orgRect and keeps it up to date while a corner is dragged.
						// Code 4 carries the rectangle instead of a picture.
						GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 200, 4, "Rectangle", orgRect.toString());
						GCameraActivity.this.finish();
					}
				} else
					camera.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
			}
		});

		// In configure mode the button only reports the rectangle. Otherwise, with autofocus
		// requested, tapping the background starts a focus, and the button stays disabled until
		// the focus completes.
		if (rectconfigure) {
			buttonTakePicture.setText("Save Configure");
		} else if (need_autofocus) {
			LinearLayout layoutBackground = findViewById(R.id.background);
			layoutBackground.setOnClickListener(new LinearLayout.OnClickListener() {

				public void onClick(View v) {
					buttonTakePicture.setEnabled(false);
					camera.autoFocus(myAutoFocusCallback);
				}
			});
		}
	}

	/**
	 * Enables the button again whatever the focus result, because arg0 is not checked.
	 */
	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean arg0, Camera arg1) {
			buttonTakePicture.setEnabled(true);
		}
	};

	Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	/**
	 * Raw data can be null when no raw buffer is available, and in that case nothing is written.
	 */
	Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera arg1) {
			if (data != null) {
				try {
					FileOutputStream outStream = new FileOutputStream("/storage/emulated/0/corp.jpg");
					outStream.write(data);
					outStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.startPreview();
			}
		}
	};

	Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera arg1) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);

				int screenwidth = deviceScrWidth;
				int screenheight = deviceScrHeight;
				int pictureSizewidth = camera.getParameters().getPictureSize().width;
				int pictureSizeheight = camera.getParameters().getPictureSize().height;

				// Per-axis factors that map screen pixels to picture pixels. For example, a
				// 2560x1440 picture on a 1280x720 screen gives 2.0 on both axes.
				float ratiow = (float) pictureSizewidth / (float) screenwidth;
				float ratioh = (float) pictureSizeheight / (float) screenheight;

				Log.e("GoDB", "camera.getParameters().getPictureSize().width = " + pictureSizewidth);
				Log.e("GoDB", "camera.getParameters().getPictureSize().height = " + pictureSizeheight);
				Log.e("GoDB", "screenwidth = " + screenwidth);
				Log.e("GoDB", "screenheight = " + screenheight);
				Log.e("GoDB", "Ratio = " + Float.toString(ratiow));
				Log.e("GoDB", "Ratio = " + Float.toString(ratioh));
				// Starts as a copy of the full picture, which is what gets saved when OverlayRect
				// is null.
				Bitmap outBtmp = Bitmap.createBitmap(bitmap);
				if (OverlayRect != null) try {
					JSONObject rect = OverlayRect.getJSONObject("Rect");
					Log.e("GoDB", "OverlayRect = " + OverlayRect.toString(3));
					int bmpX = (int) ((float) rect.getInt("X") * ratiow);
					int bmpY = (int) ((float) rect.getInt("Y") * ratioh);
					// W and H are used as the right and bottom edges, so the width is W minus X.
					// With ratio 2 and X=100, Y=50, W=500, H=350, the crop starts at (200,100) and
					// is 800 by 600.
					int bmpW = (int) ((float) (rect.getInt("W") - rect.getInt("X")) * ratiow);
					int bmpH = (int) ((float) (rect.getInt("H") - rect.getInt("Y")) * ratioh);
					Log.e("GoDB", "bmpX = " + bmpX);
					Log.e("GoDB", "bmpY = " + bmpY);
					Log.e("GoDB", "bmpW = " + bmpW);
					Log.e("GoDB", "bmpH = " + bmpH);
					
					// createBitmap throws if the scaled rectangle reaches outside the picture, and
					// that lands in the catch below.
					outBtmp = Bitmap.createBitmap(bitmap, bmpX, bmpY, bmpW, bmpH);
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("GoDB", "Camera border Parameter Mismatch");
					// On a crop failure, the reason is posted as a failed capture and the activity finishes.
					if (GoDBVMActivity.gWrap != null) {
						GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 200, 2, "picture_status", "Camera border Parameter Mismatch");
					}
					GCameraActivity.this.finish();
					return;
				}

				if (outBtmp != null) {
					if (!saveFile(outBtmp, saveFilename)) {
						if (GoDBVMActivity.gWrap != null) {
							// Code 2 reports the failed save together with the file name.
							GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 200, 2, "picture_status", "couldnt save to file " + saveFilename);
							GCameraActivity.this.finish();
							return;
						}
					}
				}
				// Code 1 with "success" reports the capture, and RESULT_OK is returned to the
				// caller.
				if (GoDBVMActivity.gWrap != null) {
					GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 200, 1, "picture_status", "success");
				}
				GCameraActivity.this.setResult(RESULT_OK);
				GCameraActivity.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera.startPreview();
		}
	};

	/**
	 * Writes btm as a JPEG at quality 100 and returns true only when opening, compressing,
	 * flushing and closing throw nothing. Any exception yields false.
	 */
	private boolean saveFile(Bitmap btm, String filename) {
		boolean rc = false;
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			rc = true;
		} catch (Exception e) {

		}
		return rc;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// surfaceChanged is called after surfaceCreated and on each size change. A running preview
		// is stopped before the display is attached again, and previewing tracks this so
		// stopPreview is not sent to a freshly opened camera.
		if (previewing) {
			camera.stopPreview();
			previewing = false;
		}

		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				previewing = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop(){
		// Releases the camera whenever the activity stops. The null checks here and in
		// surfaceDestroyed make the second release a no-op.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}		
		super.onStop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A camera left open from an earlier surface is released first, because Camera.open throws
		// while this process still holds it.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
		mPreviewSize = getBestPreviewSize(mSupportedPreviewSizes, deviceScrWidth, deviceScrHeight);
		// Without a preview size no parameters are applied at all, including the picture size.
		if (mPreviewSize == null) {
			Log.d("GoDB", "couldnt set the best preview size for some reason");
		} else {
			params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			List<String> focus = params.getSupportedFocusModes();
			if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				Log.d("GoDB", "Auto focus support found on camera");
			} else {
				Log.d("GoDB", "Auto focus support not found on camera");
			}
			params.setJpegQuality(100);
			String flash = GoDBVMActivity.flashEnable ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
			// Flash is set only when the device lists the requested mode.
			if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(flash))
				params.setFlashMode(flash);

			mSupportedResolutionSizes = camera.getParameters().getSupportedPictureSizes();
			mResolutionSize = getBestResolutionUsingPreviewSize(mSupportedResolutionSizes);
			// With no size of the preview's aspect ratio, the largest picture size is used.
			if (mResolutionSize == null)
				mResolutionSize = getBestResolutionSize(mSupportedResolutionSizes);
			params.setPictureSize(mResolutionSize.width, mResolutionSize.height);
			camera.setParameters(params);

			// Focus loop: run() starts autoFocus 250 ms after the surface is created, and
			// autoFocusCallback posts run() again 750 ms after each focus ends. The loop stops
			// once camera is null, because no autoFocus, and so no callback, follows.
			if (rectconfigure && need_autofocus) {

				// repeats autofocus while the rectangle is being configured
				focusRunnable = new Runnable() {

					@Override
					public void run() {

						if (camera != null)
							camera.autoFocus(autoFocusCallback);
					}

				};
				if (handler == null) {
					handler = new Handler();
				}
				handler.postDelayed(focusRunnable, 250);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		previewing = false;
	}

	/**
	 * Returns the largest listed size. A candidate replaces the current best only if it is at
	 * least as large on both axes, so the result depends on list order: 1280x960 then 1920x1080
	 * gives 1920x1080, but 1920x1080 then 1440x1440 keeps 1920x1080. The best found in the first
	 * loop is always a listed size, so the second loop returns it. A null or empty list gives
	 * null.
	 */
	private Camera.Size getBestPreviewSize(List<Camera.Size> listPreviewSize, int w, int h) {
		if (listPreviewSize != null) {
			int mxWidth = 0;
			int mxHeight = 0;
			Iterator<Camera.Size> it = listPreviewSize.iterator();
			while (it.hasNext()) {
				Camera.Size curr = it.next();
				if ((curr.width >= mxWidth) && (curr.height >= mxHeight)) {
					mxWidth = curr.width;
					mxHeight = curr.height;
				}
			}

			it = listPreviewSize.iterator();
			while (it.hasNext()) {
				Camera.Size curr = it.next();
				if ((curr.width == mxWidth) && (curr.height == mxHeight)) {
					return curr;
				}
			}
		}
		return null;
	}

	/**
	 * Among picture sizes whose float width/height ratio exactly equals the preview's, keeps the
	 * largest on both axes. For example, a 1920x1080 preview matches 3840x2160 but not 3264x2448.
	 * It reads mPreviewSize and returns null when nothing matches.
	 */
	private Camera.Size getBestResolutionUsingPreviewSize(List<Camera.Size> listResolutionSize) {
		Camera.Size retVal = null;
		if (listResolutionSize != null) {
			float previewsizeRatio = (float) mPreviewSize.width / (float) mPreviewSize.height;
			float currRatio;
			Iterator<Camera.Size> it = listResolutionSize.iterator();
			while (it.hasNext()) {
				Camera.Size curr = it.next();
				currRatio = (float) curr.width / (float) curr.height;
				if (currRatio == previewsizeRatio) {
					if (retVal == null) {
						retVal = curr;
					} else {
						if ((curr.width >= retVal.width) && (curr.height >= retVal.height))
							retVal = curr;
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Same order-dependent largest-size search as getBestPreviewSize, used here as the fallback
	 * picture size.
	 */
	private Camera.Size getBestResolutionSize(List<Camera.Size> listResolutionSize) {
		if (listResolutionSize != null) {
			int mxWidth = 0;
			int mxHeight = 0;
			Iterator<Camera.Size> it = listResolutionSize.iterator();
			while (it.hasNext()) {
				Camera.Size curr = it.next();
				if ((curr.width >= mxWidth) && (curr.height >= mxHeight)) {
					mxWidth = curr.width;
					mxHeight = curr.height;
				}
			}

			it = listResolutionSize.iterator();
			while (it.hasNext()) {
				Camera.Size curr = it.next();
				if ((curr.width == mxWidth) && (curr.height == mxHeight)) {
					return curr;
				}
			}
		}
		return null;
	}

	/**
	 * Used by the configure-mode focus loop. handler is created once and reused when the surface
	 * is created again.
	 */
	Runnable focusRunnable = null;
	private Handler handler = null;
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean autoFocusSuccess, Camera camera) {
			if (handler != null) {
				handler.postDelayed(focusRunnable, 750);
			}
		}
	};

}
